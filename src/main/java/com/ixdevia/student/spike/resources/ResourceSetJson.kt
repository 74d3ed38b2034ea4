/*
 * Validates a resource-set JSON file and turns it into a ResourceSet. Checks on the file as a
 * whole (size, schema, ids, version, resource count) return null for the entire set. A resource
 * that fails is recorded in `dropped` and parsing carries on with the next one. parse gathers the
 * `requires` versions and the rights table first, since each resource is checked against both.
 * Each resource then goes through resource(), which calls payload() for its kind and
 * anchor()/lineAnchor() for its anchors. The int, long, str and strings helpers are used at every
 * stage; they turn wrong-typed, fractional or out-of-range values into null instead of coercing
 * them.
 */
package com.ixdevia.student.spike.resources

import com.ixdevia.student.spike.learn.bookdata.LineRef
import java.net.URI
import kotlin.math.abs
import kotlin.math.floor
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * `resources/resource-set-1.json` validator. Strict shape; one bad resource is
 * DROPPED (recorded with a reason code) so the rest of the file still counts.
 *
 * A scene that uses a template or pack version THIS build doesn't ship is
 * DROPPED here; a scene whose skin isn't supported is kept with its skin
 * marked unusable.
 */
object ResourceSetJson {

    /**
     * parse compares SCHEMA with the root "schema" field exactly. scene() compares SCENE_FORMAT
     * with the scene's "v" field.
     */
    const val SCHEMA = "resource-set-1"
    const val SCENE_FORMAT = 1
    /**
     * 2 MiB, which is 2,097,152 bytes. parse checks it against the raw bytes before any decoding.
     */
    const val MAX_BYTES = 2 * 1024 * 1024
    const val MAX_RESOURCES = 300
    const val MAX_BEATS = 40
    /**
     * This cap is measured on the beats text after "\/" has been turned back into "/".
     */
    const val MAX_BEATS_BYTES = 48 * 1024

    const val MAX_SCENE_BYTES = 16 * 1024
    const val MAX_ANCHORS = 8
    /**
     * Declared as Long because long() returns Long and these are compared in its `in 1..MAX`
     * ranges.
     */
    const val MAX_SIM_BYTES = 20L * 1024 * 1024
    const val MAX_VIDEO_BYTES = 500L * 1024 * 1024
    const val MAX_FIGURE_BYTES = 256 * 1024L

    /**
     * parse writes these codes as the values of `dropped`, keyed by resource id or by "#index".
     */
    const val DROP_SCHEMA = "RESOURCE_SCHEMA"
    const val DROP_UNSUPPORTED = "RESOURCE_SCENE_UNSUPPORTED"
    const val DROP_RIGHTS = "RESOURCE_RIGHTS"

    /**
     * Used for paper, rights, anchor, topic, book and occurrence ids and for skins: 1 to 120
     * characters from a fixed ASCII set.
     */
    private val SAFE_ID = Regex("""^[A-Za-z0-9._-]{1,120}$""")
    /**
     * "res-" followed by exactly ten lowercase letters or digits. For example, res-a1b2c3d4e5
     * matches but res-A1B2C3D4E5 does not.
     */
    val RES_ID = Regex("""^res-[a-z0-9]{10}$""")
    /**
     * 64 lowercase hex digits, the hex length of a SHA-256 digest. Uppercase hex is rejected.
     */
    val SHA = Regex("""^[0-9a-f]{64}$""")
    /**
     * At least two dot-separated segments, each starting with a letter. "motion.ramp-2" matches;
     * "motion" and "motion.2d" do not.
     */
    private val TEMPLATE_ID = Regex("""^[a-z][a-z0-9]*(\.[a-z][a-z0-9-]*)+$""")
    private val LT1 = Regex("""^lt1:[0-9a-f]{16}$""")
    /**
     * An unlisted media type does not reject the media: media() just stores a null mediaType.
     */
    private val MEDIA_TYPES = setOf(
        "image/svg+xml", "image/webp", "image/png", "image/jpeg",
    )

    /**
     * Returns null when the file as a whole is invalid. When paperId is given, the file must
     * belong to that paper.
     */
    fun parse(bytes: ByteArray, paperId: String? = null): ResourceSet? {
        if (bytes.size > MAX_BYTES) return null
        val root = runCatching {
            val tokener = JSONTokener(bytes.toString(Charsets.UTF_8))
            // A root that is an array or a scalar becomes null here and so rejects the file.
            val value = tokener.nextValue() as? JSONObject
            // Anything after the root object makes the file invalid.
            if (tokener.nextClean() != '\u0000') null else value
        }.getOrNull() ?: return null
        // optString returns an empty string for a missing key, so a file with no schema fails here
        // too.
        if (root.optString("schema") != SCHEMA) return null
        val pid = root.optString("paperId").takeIf { SAFE_ID.matches(it) } ?: return null
        if (paperId != null && pid != paperId) return null
        val setId = root.optString("setId")
        // The setId "rs1:" on its own passes. Any value longer than 80 characters fails.
        if (!setId.startsWith("rs1:") || setId.length > 80) return null
        // int() accepts 1 or 1.0 but rejects 1.5 and the string "1".
        val setVersion = root.int("setVersion")?.takeIf { it >= 1 } ?: return null
        val resources = root.optJSONArray("resources") ?: return null
        // More than 300 resources rejects the whole file; the list is not truncated.
        if (resources.length() > MAX_RESOURCES) return null

        // Non-string entries in requires are skipped.
        val requires = root.optJSONArray("requires").strings()
        // Returns the highest number after "name@". For example, with requires
        // ["scene-pack@2","scene-pack@4","skin-pack@x"], need("scene-pack") is 4.
        // need("skin-pack") is null because "x" is not an integer, and so is any name that never
        // appears.
        fun need(name: String): Int? =
            requires.mapNotNull {
                if (it.startsWith("$name@")) it.substringAfter('@').toIntOrNull() else null
            }.maxOrNull()
        val scenePackVer = need("scene-pack")
        val skinPackVer = need("skin-pack")
        val scene1Ver = need("scene-1")

        // Invalid rights entries are skipped. If a rightsId repeats, the later entry replaces the
        // earlier one.
        val rights = mutableMapOf<String, ResRights>()
        root.optJSONArray("rights")?.let { arr ->
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                rights(o)?.let { r -> rights[r.rightsId] = r }
            }
        }

        val kept = mutableListOf<Res>()
        val dropped = mutableMapOf<String, String>()
        // kept keeps the input order of the resources.
        for (i in 0 until resources.length()) {
            val o = resources.optJSONObject(i)
            val id = o?.optString("resourceId")?.takeIf { RES_ID.matches(it) }
            // Only ids that are already kept count as duplicates. Such an entry is recorded under
            // "#index", so the first occurrence keeps its own key.
            if (o == null || id == null || kept.any { it.id == id }) {
                dropped["#$i"] = DROP_SCHEMA
                continue
            }
            // Any exception thrown while reading the resource is recorded as a schema drop instead
            // of failing the file.
            val r = runCatching { resource(o, id, rights) }.getOrNull()
            if (r == null) {
                dropped[id] = DROP_SCHEMA
                continue
            }
            val s = r.payload
            // These checks cover animation payloads and scene-1 simulation payloads.
            if (s is ResPayload.Scene) {
                // Unknown template or unsupported scene version: never renders.
                val known = s.pack <= 3 &&
                    (scene1Ver ?: 1) <= 1 && (scenePackVer ?: 0) <= 3
                val uses = s.uses
                // known is false when the scene's pack is above 3, or the file requires scene-1
                // above 1 or scene-pack above 3. For example, requires ["scene-pack@4"] drops
                // every scene in the file, as does any template missing from ScenePack.TEMPLATES.
                if (!known || uses.any { it !in ScenePack.TEMPLATES }) {
                    dropped[id] = DROP_UNSUPPORTED
                    continue
                }
                // A skin counts as unusable if the file requires skin-pack above 2, if the scene's
                // skinPack is above 2, or if any used template's entry does not list the skin.
                if (s.skin != null && (
                        (skinPackVer ?: 0) > 2 || s.skinPack > 2 ||
                            uses.any { s.skin !in (ScenePack.TEMPLATES[it] ?: emptySet()) }
                        )
                ) {
                    // Unsupported skin: keep the scene, but mark its skin unusable.
                    kept += r.copy(payload = s.copy(skinsOk = false))
                    // Skips the plain `kept += r` below, so the resource is not added twice.
                    continue
                }
            }
            kept += r
        }
        // publishedAt is kept only if it is non-empty and at most 40 characters. builtAgainst is
        // null unless releaseId matches SAFE_ID.
        return ResourceSet(
            setId = setId,
            paperId = pid,
            setVersion = setVersion,
            publishedAt = root.optString("publishedAt").takeIf { it.isNotEmpty() && it.length <= 40 },
            builtAgainst = root.optJSONObject("builtAgainst")?.optString("releaseId")
                ?.takeIf { SAFE_ID.matches(it) },
            rights = rights,
            resources = kept,
            dropped = dropped,
        )
    }

    /**
     * Only rightsId is required. A non-boolean stream or offline value falls back to true or false
     * respectively. basis is cut to 40 characters instead of being rejected. An explicit JSON null
     * for validUntil gives null.
     */
    private fun rights(o: JSONObject): ResRights? {
        val id = o.optString("rightsId").takeIf { SAFE_ID.matches(it) } ?: return null
        val credit = o.optJSONObject("credit")
        val allows = o.optJSONObject("allows")
        return ResRights(
            rightsId = id,
            basis = o.optString("basis").take(40),
            creditBn = credit?.str("bn", 300),
            creditEn = credit?.str("en", 300),
            stream = allows?.opt("stream") as? Boolean ?: true,
            offline = allows?.opt("offline") as? Boolean ?: false,
            validUntil = if (o.isNull("validUntil")) null
            else o.optString("validUntil").takeIf { it.isNotEmpty() && it.length <= 40 },
        )
    }

    /**
     * Any null returned here becomes a DROP_SCHEMA entry in parse.
     */
    private fun resource(o: JSONObject, id: String, rights: Map<String, ResRights>): Res? {
        val version = o.int("version")?.takeIf { it >= 1 } ?: return null
        val kind = ResKind.of(o.optString("kind")) ?: return null
        // presentAs defaults to kind. If presentAs is present but unknown, the resource is
        // rejected.
        val presentAs = if (o.has("presentAs")) {
            ResKind.of(o.optString("presentAs")) ?: return null
        } else kind
        val title = o.optJSONObject("title")?.str("bn", 120) ?: return null
        // An unknown or malformed rightsId gives null, and then no rights limits apply.
        val fileRights = o.optString("rightsId").takeIf { SAFE_ID.matches(it) }?.let { rights[it] }
        // Rights that forbid streaming reject the resource outright.
        if (fileRights != null && !fileRights.stream) return null
        val credit = o.optJSONObject("credit")
        val p = o.optJSONObject("payload") ?: return null
        // The rights are passed along so that video files can lose their offline flag.
        val payload = payload(kind, p, fileRights) ?: return null
        val anchors = o.optJSONArray("anchors") ?: return null
        // Each resource needs between 1 and 8 anchors.
        if (anchors.length() !in 1..MAX_ANCHORS) return null
        val anchorList = (0 until anchors.length()).map {
            // Because map is inline, `return null` leaves resource(), so one bad anchor rejects
            // the whole resource.
            anchor(anchors.optJSONObject(it) ?: return null) ?: return null
        }
        // Repeated anchorIds reject the resource.
        if (anchorList.map { it.anchorId }.toSet().size != anchorList.size) return null
        // Any level other than "basic" or "exam" becomes "basic". Each credit language falls back
        // to the credit from the rights entry.
        return Res(
            id = id,
            version = version,
            progressResets = o.optBoolean("progressResets", false),
            kind = kind,
            presentAs = presentAs,
            title = title,
            summary = o.optJSONObject("summary")?.str("bn", 320),
            level = o.optString("level", "basic").takeIf { it == "basic" || it == "exam" } ?: "basic",
            test = o.optBoolean("test", false),
            rightsId = o.optString("rightsId").takeIf { SAFE_ID.matches(it) },
            creditBn = credit?.str("bn", 300) ?: fileRights?.creditBn,
            creditEn = credit?.str("en", 300) ?: fileRights?.creditEn,
            payload = payload,
            anchors = anchorList,
            commerceLocked = o.optBoolean("commerceLocked", false),
        )
    }

    /**
     * Builds the payload for the given kind. A null result rejects the resource.
     */
    private fun payload(kind: ResKind, p: JSONObject, rights: ResRights?): ResPayload? {
        return when (kind) {
            ResKind.VIDEO -> {
                // Allowed durations are 1 to 7200 seconds, which is up to two hours.
                val dur = p.int("durationSec")?.takeIf { it in 1..7200 } ?: return null
                // Invalid file entries are skipped one by one instead of rejecting the video.
                val files = p.optJSONArray("files")
                    ?.let { a -> (0 until a.length()).mapNotNull { videoFile(a.optJSONObject(it) ?: return@mapNotNull null) } }
                    ?: emptyList()
                // Keeps the first "lo" and the first "hi" file, so there are at most two. For
                // example, when rights forbid offline use, a file with offline true comes out with
                // offline false.
                val good = files.distinctBy { it.q }
                    // offline ⇒ rights.offline must allow it
                    .map { f ->
                        if (rights != null && !rights.offline && f.offline) f.copy(offline = false) else f
                    }
                // The video is rejected when no valid file is left.
                if (good.isEmpty()) return null
                // Invalid captions are skipped one by one.
                val captions = p.optJSONArray("captions")
                    ?.let { a -> (0 until a.length()).mapNotNull { i -> caption(a.optJSONObject(i) ?: return@mapNotNull null) } }
                    ?: emptyList()
                // parts: { atSec < durationSec, line, title.bn }, sorted, distinct atSec
                val parts = p.optJSONArray("parts")?.let { a ->
                    (0 until a.length()).mapNotNull { i ->
                        part(a.optJSONObject(i) ?: return@mapNotNull null)
                    }
                }?.filter { it.atSec in 0 until dur }?.sortedBy { it.atSec }
                    ?.distinctBy { it.atSec } ?: emptyList()
                // sortedBy is stable, so when two parts share an atSec the one listed first in the
                // input wins. Parts with atSec at or beyond durationSec are discarded.
                ResPayload.Video(
                    durationSec = dur,
                    files = good,
                    poster = p.optJSONObject("poster")?.let { media(it) },
                    captions = captions,
                    parts = parts,
                )
            }
            // light is required. A dark variant that is missing or invalid becomes null, and alt
            // defaults to an empty string.
            ResKind.DIAGRAM -> ResPayload.Diagram(
                light = media(p.optJSONObject("light") ?: return null) ?: return null,
                dark = p.optJSONObject("dark")?.let { media(it) },
                alt = p.optJSONObject("alt")?.str("bn", 400) ?: "",
            )
            // Animation scenes never carry challenges.
            ResKind.ANIMATION -> scene(p, withChallenges = false)
            ResKind.SIMULATION -> {
                // 'scene-1' is a scene with challenges; 'html5-sandbox' is a
                // packaged file checked by hash and size.
                val runtime = p.optString("runtime", "scene-1")
                // runtime defaults to "scene-1". Any other unknown runtime rejects the resource.
                when (runtime) {
                    "scene-1" -> scene(p, withChallenges = true)
                    "html5-sandbox" -> ResPayload.HtmlSim(
                        sha256 = p.optString("sha256").takeIf { SHA.matches(it) } ?: return null,
                        bytes = p.long("bytes")?.takeIf { it in 1..MAX_SIM_BYTES } ?: return null,
                        source = p.optString("source", "owner").take(20),
                        simId = p.str("simId", 80),
                        fileVersion = p.str("fileVersion", 40),
                        publishedOn = p.str("publishedOn", 40),
                        locale = p.str("locale", 20),
                    )
                    else -> null
                }
            }
            ResKind.NOTE -> {
                val blocks = p.optJSONArray("blocks") ?: return null
                // A note needs between 1 and 8 blocks. A block with an unknown type, or with
                // missing text, rejects the whole note.
                if (blocks.length() !in 1..8) return null
                ResPayload.Note((0 until blocks.length()).map {
                    val b = blocks.optJSONObject(it) ?: return null
                    when (b.optString("type")) {
                        "text" -> NoteBlock.Text(b.str("bn", 600) ?: return null)
                        "math" -> NoteBlock.Math(b.str("latex", 300) ?: return null)
                        else -> return null
                    }
                })
            }
            ResKind.LINK -> {
                val url = p.optString("url").takeIf {
                    it.startsWith("https://") && it.length <= 400 && it.none { c -> c.isWhitespace() }
                } ?: return null
                val uri = runCatching { URI(url) }.getOrNull() ?: return null
                val host = uri.host?.lowercase() ?: return null
                ResPayload.Link(
                    url = url,
                    host = p.optString("host").takeIf { it == "youtube" || it == "web" }
                        ?: if (host.endsWith("youtube.com") || host == "youtu.be") "youtube" else "web",
                    title = p.optJSONObject("linkCheck")?.str("title", 200),
                    durationSec = p.int("durationSec")?.takeIf { it in 1..36_000 },
                )
            }
        }
    }

    /** The scene object is kept verbatim as text. */
    private fun scene(p: JSONObject, withChallenges: Boolean): ResPayload.Scene? {
        // SLASHES: JSONObject.toString() escapes '/' as "\/" — undo it so the
        // 16 KB cap measures the published bytes.
        val scene = p.optJSONObject("scene") ?: return null
        val sceneText = scene.toString().replace("\\/", "/")
        // toByteArray encodes as UTF-8, so each Bengali character counts as three bytes toward the
        // 16 KB cap.
        if (sceneText.toByteArray().size > MAX_SCENE_BYTES) return null
        // A missing "v" reads as 0 and so rejects the scene.
        if (scene.optInt("v", 0) != SCENE_FORMAT) return null
        val use = scene.optString("use").takeIf { TEMPLATE_ID.matches(it) }
        // An absent `use` is allowed; a `use` that is present but malformed is not.
        if (scene.has("use") && use == null) return null
        // Multi-template scenes list `uses`; files without it carry only `use`.
        val uses = p.optJSONArray("uses").strings().takeIf { it.isNotEmpty() }
            ?: listOfNotNull(use)
        // When neither `uses` nor `use` is given, uses stays empty, and then parse finds no
        // unknown template.
        if (uses.any { !TEMPLATE_ID.matches(it) }) return null
        // Only the number of steps is recorded; their contents are not checked here.
        val steps = scene.optJSONArray("steps")?.length() ?: 0
        // Paragraphs are either { bn } objects or plain strings.
        val paragraphs = p.optJSONArray("paragraphs")?.let { a ->
            (0 until a.length()).map { a.optJSONObject(it)?.str("bn", 600) ?: (a.opt(it) as? String)?.take(600) ?: return null }
        } ?: emptyList()
        // A scene can have at most MAX_ANCHORS (8) paragraphs, and one bad paragraph rejects the
        // scene.
        if (paragraphs.size > MAX_ANCHORS) return null
        val skin = scene.optString("skin").takeIf { it.isNotEmpty() && SAFE_ID.matches(it) }
        val challenges = if (!withChallenges) emptyList() else {
            // Simulations must have a challenges array.
            val arr = p.optJSONArray("challenges") ?: return null
            (0 until arr.length()).map {
                val c = arr.optJSONObject(it) ?: return null
                // goal may be a {bn} object or a plain string. holdMs defaults to 600 and is
                // clamped, so 9000 becomes 5000.
                Challenge(
                    goal = c.optJSONObject("goal")?.str("bn", 200) ?: c.str("goal", 200) ?: return null,
                    test = c.str("test", 160) ?: return null,
                    holdMs = (c.int("holdMs") ?: 600).coerceIn(0, 5000),
                    hint = c.optJSONObject("hint")?.str("bn", 300) ?: c.str("hint", 300),
                )
            }
        }
        // A simulation needs between 1 and 4 challenges.
        if (withChallenges && challenges.size !in 1..4) return null
        // beats are optional. A count outside 1..40, or an oversized text, leaves beatsJson null
        // but keeps the scene.
        val beats = p.optJSONArray("beats")
            ?.takeIf { it.length() in 1..MAX_BEATS }
            // Unescape as above — the 48 KB beats cap is also wire-size.
            ?.toString()?.replace("\\/", "/")
            ?.takeIf { it.toByteArray().size <= MAX_BEATS_BYTES }
        // The defaults of 3 and 2 equal the highest pack and skinPack that parse accepts, so when
        // these are missing the scene still passes.
        return ResPayload.Scene(
            sceneJson = sceneText, paragraphs = paragraphs,
            uses = uses, skin = skin,
            pack = p.int("pack") ?: 3,
            skinPack = p.int("skinPack") ?: 2,
            steps = steps, challenges = challenges, beatsJson = beats,
        )
    }

    private fun anchor(o: JSONObject): ResAnchor? {
        val id = o.optString("anchorId").takeIf { SAFE_ID.matches(it) } ?: return null
        val topic = o.optString("topicId").takeIf { SAFE_ID.matches(it) } ?: return null
        val subtopic = o.optString("subtopicId").takeIf { SAFE_ID.matches(it) }
        // A lines object that is present but invalid rejects the anchor; lines is not silently
        // dropped.
        val lines = o.optJSONObject("lines")?.let { lineAnchor(it) ?: return null }
        val scope = o.optString("scope", if (lines != null) "lines" else "topic")
        // scope must be "lines" exactly when lines is present. For example, scope "topic" together
        // with lines is rejected.
        if ((scope == "lines") != (lines != null)) return null
        // position defaults to after-line when the anchor has lines, and to topic-end otherwise.
        val position = ResPosition.of(
            o.optString("position", if (lines != null) "after-line" else "topic-end"),
        ) ?: return null
        // A whole-topic anchor may only sit at the topic header or end.
        if (lines == null && position != ResPosition.TOPIC_HEADER &&
            position != ResPosition.TOPIC_END
        ) return null
        // "after-answer-shown" is the only gate kind accepted, and it requires a valid
        // occurrenceId.
        val gate = o.optJSONObject("gate")?.let { g ->
            if (g.optString("kind") != "after-answer-shown") return null
            ResGate(g.optString("occurrenceId").takeIf { SAFE_ID.matches(it) } ?: return null)
        }
        // alsoAtTopic defaults to true.
        return ResAnchor(
            anchorId = id, topicId = topic, subtopicId = subtopic, lines = lines,
            position = position, alsoAtTopic = o.optBoolean("alsoAtTopic", true), gate = gate,
        )
    }

    private fun lineAnchor(o: JSONObject): LineAnchor? {
        val bookId = o.optString("bookId").takeIf { SAFE_ID.matches(it) } ?: return null
        val editionId = o.optString("editionId").takeIf { SAFE_ID.matches(it) } ?: return null
        val chapter = o.optString("bookChapterId").takeIf { SAFE_ID.matches(it) } ?: return null
        // Both from and to must parse with LineRef.parse, or the anchor is rejected.
        val first = LineRef.parse(o.optString("from"))
            ?: return null
        val last = LineRef.parse(o.optString("to"))
            ?: return null
        // The fingerprint is optional, and its scheme defaults to rfp-1. first, last and a count
        // of 1..40 are required; before and after stay only if they match LT1.
        val fp = o.optJSONObject("fingerprint")?.let { f ->
            if (f.optString("scheme", "rfp-1") != "rfp-1") return null
            Fingerprint(
                first = f.optString("first").takeIf { LT1.matches(it) } ?: return null,
                last = f.optString("last").takeIf { LT1.matches(it) } ?: return null,
                count = f.int("count")?.takeIf { it in 1..40 } ?: return null,
                before = f.optString("before").takeIf { LT1.matches(it) },
                after = f.optString("after").takeIf { LT1.matches(it) },
            )
        }
        return LineAnchor(
            bookId = bookId, editionId = editionId, bookChapterId = chapter,
            from = first, to = last,
            printedPage = o.optString("printedPage").takeIf { it.isNotEmpty() && it.length <= 20 },
            fingerprint = fp,
        )
    }

    /**
     * Only "lo" and "hi" are accepted. When height is missing it defaults to 360 for lo and 720
     * for hi.
     */
    private fun videoFile(o: JSONObject): VideoFile? {
        val q = o.optString("q").takeIf { it == "lo" || it == "hi" } ?: return null
        return VideoFile(
            q = q,
            height = o.int("height") ?: if (q == "lo") 360 else 720,
            sha256 = o.optString("sha256").takeIf { SHA.matches(it) } ?: return null,
            bytes = o.long("bytes")?.takeIf { it in 1..MAX_VIDEO_BYTES } ?: return null,
            offline = o.optBoolean("offline", false),
        )
    }

    /**
     * A caption file may be at most 512 KiB, which is 524,288 bytes. lang defaults to "bn" and is
     * cut to 8 characters.
     */
    private fun caption(o: JSONObject): Caption? {
        return Caption(
            lang = o.optString("lang", "bn").take(8),
            sha256 = o.optString("sha256").takeIf { SHA.matches(it) } ?: return null,
            bytes = o.long("bytes")?.takeIf { it in 1..512 * 1024 } ?: return null,
        )
    }

    /**
     * title may be a plain string or a {bn} object. line is optional.
     */
    private fun part(o: JSONObject): VideoPart? {
        return VideoPart(
            atSec = o.int("atSec")?.takeIf { it >= 0 } ?: return null,
            title = o.str("title", 120) ?: o.optJSONObject("title")?.str("bn", 120) ?: return null,
            line = o.optString("line").takeIf { it.isNotEmpty() }
                ?.let { LineRef.parse(it) },
        )
    }

    /**
     * Figures are capped at MAX_FIGURE_BYTES, which is 262,144 bytes.
     */
    private fun media(o: JSONObject): MediaRef? {
        return MediaRef(
            sha256 = o.optString("sha256").takeIf { SHA.matches(it) } ?: return null,
            bytes = o.long("bytes")?.takeIf { it in 1..MAX_FIGURE_BYTES } ?: return null,
            mediaType = o.optString("mediaType").takeIf { it in MEDIA_TYPES },
        )
    }

    // ── strict primitives ───────────────────────────────
    private fun JSONObject.int(k: String): Int? {
        // Numeric strings such as "5" are not Numbers, so they give null.
        val n = opt(k) as? Number ?: return null
        val d = n.toDouble()
        // The first test catches infinities. NaN fails d != floor(d), because NaN never equals
        // itself. For example, 3.0 gives 3, 2.5 gives null, and 3e9 is out of Int range and also
        // gives null.
        if (abs(d) > Double.MAX_VALUE || d != floor(d) ||
            d !in Int.MIN_VALUE.toDouble()..Int.MAX_VALUE.toDouble()
        ) return null
        return d.toInt()
    }

    private fun JSONObject.long(k: String): Long? {
        val n = opt(k) as? Number ?: return null
        val d = n.toDouble()
        // Negative numbers are rejected. 9e15 is below 2^53, so every whole number in this range
        // converts to Long exactly.
        if (abs(d) > Double.MAX_VALUE || d != floor(d) ||
            d !in 0.0..9e15
        ) return null
        return d.toLong()
    }

    private fun JSONObject.str(k: String, max: Int): String? {
        val v = opt(k) as? String ?: return null
        val cleaned = buildString {
            for (c in v) if (c == '\n' || !c.isISOControl()) append(c)
        }.trim()
        return cleaned.takeIf { it.isNotEmpty() && it.length <= max }
    }

    private fun JSONArray?.strings(): List<String> {
        if (this == null) return emptyList()
        // Array elements that are not strings are skipped, not rejected.
        return (0 until length()).mapNotNull { opt(it) as? String }
    }
}
