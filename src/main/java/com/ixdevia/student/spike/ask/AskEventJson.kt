/*
 * Converts ask-log events to and from JSON objects, checks them against closed vocabularies and
 * size bounds, and trims oversized turns so they still fit in a log line. On read, parseLine
 * accepts one raw line, then decode maps the object's "t" field to an AskEvent subtype and passes
 * it through valid. On write, encode builds the object, and bytes measures its compact UTF-8 size.
 * bounded and valid both call bytes, so every size check runs encode again. The object keeps no
 * mutable state: it holds only constant sets and patterns, some taken from AskLog, AskLocalEntry
 * and AskDrawJson.
 */
package com.ixdevia.student.spike.ask

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * The event wire layer: one AskEvent <-> one JSON object <-> one log line.
 * No Android dependencies beyond org.json.
 *
 *  - decode is CLOSED: every decoded event re-answers the bounded
 *    [valid] predicate - one bad field rejects the line.
 *  - bounded() is the writer's 4 KiB cap helper: shrinks ONLY the Turn's
 *    answer body (cut to three quarters, re-encode until <= bound, then the
 *    null-a rung, then null); any other over-bound event yields null.
 *  - [parseLine]: the strict shape probe - a line qualifies iff it parses as
 *    exactly one JSON OBJECT.
 */
object AskEventJson {
    /**
     * Counted in UTF-8 bytes of the compact encoding by bytes(); only bounded() enforces it, and
     * valid() does not recheck it for a Turn.
     */
    const val MAX_EVENT_BYTES = 4096
    /**
     * Enforced only by valid() for Draw events, on the same byte measure as MAX_EVENT_BYTES.
     */
    const val MAX_DRAW_BYTES = 512
    /**
     * A total across all pages of one Turn: three pages holding 10, 10 and 5 line keys make 25 and
     * are rejected.
     */
    const val MAX_LINES = 24
    /**
     * Caps the number of page entries in Turn.lines, whatever the number of keys per page.
     */
    const val MAX_PAGES = 4
    /**
     * Compared against String.length, so the unit is UTF-16 chars, not bytes; used for Signal and
     * Res notes.
     */
    const val MAX_NOTE = 200
    /**
     * Bounds Turn.q, which valid() also requires to be non-blank.
     */
    const val MAX_Q = 200

    /**
     * Written under "t" by encode and switched on in decode; any other "t" value makes decode
     * return null.
     */
    const val T_TURN = "turn"
    const val T_SIGNAL = "signal"
    const val T_READ = "read"
    const val T_RES = "res"
    const val T_DRAW = "draw"

    /** Draw vocabularies - the wire gate for the `draw` event type. [DRAW_USE]
     *  is the SHAPE of a derivation-choice id ("<topicId>.<code>"); the wire
     *  only bounds its shape. */
    val DRAW_EVS = setOf("shown", "fail", "hidden", "view", "tweak")
    val DRAW_MODES = setOf("pic", "diag")
    /**
     * Both parts start with a lowercase letter; the prefix allows up to 15 more letters or digits,
     * and the suffix up to 39 more including hyphens, so "ab.c-d" passes.
     */
    private val DRAW_USE = Regex("^[a-z][a-z0-9]{0,15}\\.[a-z][a-z0-9-]{0,39}$")

    /** wire encoding strings */
    val KEYS = setOf("line", "topic", "question")
    val VIAS = setOf("text", "voice", "chip", "faq", "local")
    val STATUSES = setOf(
        "answered",
        "notInBook",
        "declined",
        "wellbeing",
        "withheld",
        "refused",
        "failed",
        "rateLimited",
        "off",
        "aborted",
        "stopped",
        "local",
        "cached",
        "offline",
        "faq"
    )
    val CARES = setOf("none", "mild", "urgent")
    val SRCS = setOf("local", "cache", "device", "faq", "backfill")

    /** resource-event wire strings; the shape bounds live HERE. */
    val RES_EVS = setOf("open", "progress", "done", "download", "delete", "handoff", "gate", "step", "sim", "report", "fail")
    val RES_FROMS = setOf("chip", "marker", "strip", "passage", "endcard", "scan", "list", "reslib", "map", "board", "more", "ret", "player")
    val RES_NETS = setOf("wifi", "cell", "off", "local")
    /**
     * Exactly "res-" followed by ten lowercase letters or digits; any other length fails.
     */
    private val RES_ID = Regex("^res-[a-z0-9]{10}$")
    private val RES_KIND = Regex("^[a-z][a-z0-9-]{0,39}$")
    const val MAX_RES_BYTES = 1024

    /** signal vocabularies */
    val SIGNALS = setOf("stop", "copy", "cite", "faq-open", "report", "new-thread", "cue")
    val REASONS = setOf("wrong", "not-book", "no-answer", "covered", "other")

    /**
     * Checked first for every event type: "e-" followed by lowercase hex in 8-4-4-4-12 groups,
     * with uppercase hex rejected.
     */
    val ID = Regex("^e-[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")

    /** bookish ids: printable, bounded - never a UI string. */
    private val SAFE_ID = Regex("^[A-Za-z0-9._~:#@+-]{1,200}$")
    /**
     * Checks only four, two and two digit groups, not whether the month or day is in range.
     */
    private val DAY = Regex("^\\d{4}-\\d{2}-\\d{2}$")
    val LOCAL_KINDS = AskLocalEntry.KINDS

    /**
     * Turn writes every key and uses JSONObject.NULL for absent values, because org.json's put
     * with a null value removes the key. The other types leave absent optional keys out.
     * questionId goes on the wire as "question".
     */
    fun encode(e: AskEvent): JSONObject = when (e) {
        is AskEvent.Turn -> JSONObject()
            .put("id", e.id).put("t", T_TURN).put("at", e.at)
            .put("thread", e.thread).put("turn", e.turn).put("turnAt", e.turnAt)
            .put("attempt", e.attempt).put("src", e.src).put("key", e.key)
            .put("bookId", e.bookId ?: JSONObject.NULL)
            .put("topicId", e.topicId ?: JSONObject.NULL)
            .put("question", e.questionId ?: JSONObject.NULL)
            .put(
                "lines",
                JSONArray(
                    e.lines.map { l ->
                        JSONObject().put("pageId", l.pageId)
                            .put("revision", l.revision ?: JSONObject.NULL)
                            .put("lineKeys", JSONArray(l.lineKeys))
                    }
                )
            )
            .put("q", e.q).put("via", e.via).put("chip", e.chip ?: JSONObject.NULL)
            .put("status", e.status).put("code", e.code ?: JSONObject.NULL)
            .put("care", e.care)
            .put(
                "local",
                e.local?.let { JSONObject().put("kind", it.kind).put("result", it.result) }
                    ?: JSONObject.NULL
            )
            .put("a", e.a ?: JSONObject.NULL)
            .put(
                "faq",
                e.faq?.let { JSONObject().put("id", it.id).put("version", it.version) }
                    ?: JSONObject.NULL
            )
        is AskEvent.Draw -> JSONObject()
            .put("id", e.id).put("t", T_DRAW).put("at", e.at)
            .put("thread", e.thread).put("turnId", e.turnId).put("ev", e.ev).put("use", e.use)
            .also { o ->
                e.skin?.let { o.put("skin", it) }
                e.code?.let { o.put("code", it) }
                e.mode?.let { o.put("mode", it) }
            }
        is AskEvent.Read -> JSONObject()
            .put("id", e.id).put("t", T_READ).put("at", e.at)
            .put("pageId", e.pageId).put("bookId", e.bookId).put("releaseId", e.releaseId)
            .put("day", e.day).put("activeSec", e.activeSec)
        is AskEvent.Res -> JSONObject()
            .put("id", e.id).put("t", T_RES).put("at", e.at)
            .put("res", e.res).put("v", e.v).put("ev", e.ev)
            .also { o ->
                e.from?.let { o.put("from", it) }
                e.pos?.let { o.put("pos", it) }
                e.dur?.let { o.put("dur", it) }
                e.q?.let { o.put("q", it) }
                e.bytes?.let { o.put("bytes", it) }
                e.host?.let { o.put("host", it) }
                e.k?.let { o.put("k", it) }
                e.solved?.let { o.put("solved", it) }
                e.hint?.let { o.put("hint", it) }
                e.kind?.let { o.put("kind", it) }
                e.note?.let { o.put("note", it) }
                e.net?.let { o.put("net", it) }
                e.speed?.let { o.put("speed", it) }
            }
        is AskEvent.Signal -> JSONObject()
            .put("id", e.id).put("t", T_SIGNAL).put("at", e.at).put("signal", e.signal)
            .also { o ->
                e.thread?.let { o.put("thread", it) }
                e.turnId?.let { o.put("turnId", it) }
                // A Signal flattens its FAQ reference into faqId and faqVersion, while a Turn
                // nests it as an object; decode reads each shape back.
                e.faq?.let { o.put("faqId", it.id).put("faqVersion", it.version) }
                e.reason?.let { o.put("reason", it) }
                e.note?.let { o.put("note", it) }
                e.value?.let { o.put("value", it) }
            }
    }

    /** Pass any event within the bound through untouched; shrink an
     *  over-4KiB Turn's answer body so the writer can still log it. An
     *  over-bound non-Turn event, or a Turn exceeding the bound WITHOUT an
     *  answer to shrink, returns null - the caller shape-cuts instead. */
    fun bounded(e: AskEvent): AskEvent? {
        // The measure is the full encoded object, so every field counts toward the 4096 bytes, not
        // only the answer.
        if (bytes(e) <= MAX_EVENT_BYTES) return e
        // Only a Turn has an answer body that can be cut, so every other over-bound event gives up
        // here.
        val turn = e as? AskEvent.Turn ?: return null
        val a = turn.a
        if (a.isNullOrEmpty()) return null
        // deterministic shrink ladder: keep three quarters of the previous
        // (trimmed) rung each time and re-encode until the event fits
        var cut: String = a
        // The loop ends because n*3/4 < n for every n >= 1 and trimEnd only shortens. A 100-char
        // answer runs through 75, 56, 42, 31, 23, 17, 12, 9, 6, 4, 3, 2, 1 and then 0 chars,
        // before trimming.
        while (cut.isNotEmpty()) {
            cut = cut.take(cut.length * 3 / 4).trimEnd()
            // The ellipsis marks a cut and adds three UTF-8 bytes to each candidate. Once the cut
            // is empty, the candidate carries a null answer, and the loop ends after testing it.
            val shrunk = if (cut.isEmpty()) null else cut + "\u2026"
            val candidate = turn.copy(a = shrunk)
            if (bytes(candidate) <= MAX_EVENT_BYTES) return candidate
        }
        // even without an answer the turn may not fit: then null
        return turn.copy(a = null).takeIf { bytes(it) <= MAX_EVENT_BYTES }
    }

    /**
     * Builds a new object on each call and measures compact toString output, so each shrink rung
     * pays for a full encode.
     */
    fun bytes(e: AskEvent): Int =
        encode(e).toString().toByteArray(Charsets.UTF_8).size

    /** The closed shape + bound predicate every stored event must answer. */
    fun valid(e: AskEvent): Boolean {
        // These checks are shared by every type; a zero or negative timestamp is rejected before
        // any per-type check.
        if (!ID.matches(e.id) || e.at <= 0) return false
        when (e) {
            is AskEvent.Turn -> {
                if (!AskLog.THREAD.matches(e.thread)) return false
                // turn may be 0, but attempt starts at 1.
                if (e.turn !in 0..AskLog.MAX_TURN) return false
                if (e.attempt !in 1..AskLog.MAX_ATTEMPT || e.turnAt <= 0) return false
                if (e.src !in SRCS) return false
                if (e.key !in KEYS) return false
                if (e.q.isBlank() || e.q.length > MAX_Q) return false
                if (e.via !in VIAS || e.status !in STATUSES || e.care !in CARES) return false
                if (e.bookId != null && !SAFE_ID.matches(e.bookId!!)) return false
                if (e.topicId != null && !SAFE_ID.matches(e.topicId!!)) return false
                if (e.questionId != null && !SAFE_ID.matches(e.questionId!!)) return false
                // Counts pages and summed keys separately; either limit alone rejects the event.
                if (e.lines.size > MAX_PAGES ||
                    e.lines.sumOf { it.lineKeys.size } > MAX_LINES
                ) return false
                // line scope always implies a book scope
                if (e.lines.isNotEmpty() && e.bookId == null) return false
                // Each pageId and every line key must match SAFE_ID; revision is not checked.
                if (e.lines.any { l ->
                        (!SAFE_ID.matches(l.pageId)) || l.lineKeys.any { !SAFE_ID.matches(it) }
                    }
                ) return false
                // Copied into locals so the later field reads smart-cast after the null check.
                val local = e.local
                if (local != null && (local.kind !in LOCAL_KINDS ||
                        local.result !in AskLocalEntry.RESULTS)
                ) return false
                val faq = e.faq
                // A FAQ reference needs an id matching AskLog.FAQ_ID and a version of at least 1.
                if (faq != null && (!AskLog.FAQ_ID.matches(faq.id) || faq.version < 1)) return false
                val code = e.code
                if (code != null && !SAFE_ID.matches(code)) return false
            }
            is AskEvent.Signal -> {
                if (e.signal !in SIGNALS) return false
                if (e.thread != null && !AskLog.THREAD.matches(e.thread!!)) return false
                // Only the length is bounded here; unlike Draw.turnId, the characters are not
                // checked against SAFE_ID.
                if (e.turnId != null && e.turnId!!.length > 80) return false
                if (e.reason != null && e.reason !in REASONS) return false
                if (e.note != null && e.note!!.length > MAX_NOTE) return false
                // The toggle value is a two-word vocabulary; any other string rejects the signal.
                if (e.value != null && e.value !in setOf("on", "off")) return false
                val faq = e.faq
                if (faq != null && (!AskLog.FAQ_ID.matches(faq.id) || faq.version < 1)) return false
                // every signal but the book-level cue names a thread
                if (e.signal != "cue" && e.thread == null) return false
            }
            is AskEvent.Read -> {
                if (!SAFE_ID.matches(e.pageId) || !SAFE_ID.matches(e.bookId) ||
                    !SAFE_ID.matches(e.releaseId)
                ) return false
                if (!DAY.matches(e.day)) return false
                // Zero active seconds is rejected; the upper limit is one day.
                if (e.activeSec !in 1..86400) return false
            }
            is AskEvent.Res -> {
                if (!RES_ID.matches(e.res)) return false
                // The resource version starts at 1.
                if (e.v !in 1..1_000_000) return false
                if (e.ev !in RES_EVS) return false
                if (e.from != null && e.from !in RES_FROMS) return false
                if (e.pos != null && e.pos !in 0..86400) return false
                if (e.dur != null && e.dur !in 0..86400) return false
                if (e.q != null && e.q !in setOf("lo", "hi")) return false
                // bytes is a Long, so its bound uses Long literals.
                if (e.bytes != null && e.bytes !in 0L..2_000_000_000L) return false
                if (e.host != null && e.host !in setOf("youtube", "web")) return false
                if (e.k != null && e.k !in 0..99) return false
                if (e.kind != null && !RES_KIND.matches(e.kind!!)) return false
                if (e.note != null && e.note!!.length > MAX_NOTE) return false
                if (e.net != null && e.net !in RES_NETS) return false
                // speed is bounded to the integers 25 through 400.
                if (e.speed != null && e.speed !in 25..400) return false
                // metadata only - never a giant accidental payload
                if (bytes(e) > MAX_RES_BYTES) return false
            }
            is AskEvent.Draw -> {
                // a draw names its thread and the turn it belongs to, and the
                // vocabularies re-answer the value sets
                if (!AskLog.THREAD.matches(e.thread)) return false
                // The 80-char cap is tighter than SAFE_ID's 200, so the accepted length is 1 to 80
                // safe characters.
                if (e.turnId.isEmpty() || e.turnId.length > 80 || !SAFE_ID.matches(e.turnId)) return false
                if (e.ev !in DRAW_EVS) return false
                if (!DRAW_USE.matches(e.use)) return false
                if (e.skin != null && !AskDrawJson.SKIN.matches(e.skin!!)) return false
                if (e.code != null && !AskDrawJson.CODE.matches(e.code!!)) return false
                if (e.mode != null && e.mode !in DRAW_MODES) return false
                // a code is the fail sentence's token, nothing else
                if (e.ev != "fail" && e.code != null) return false
                // a mode is the view breadth, nothing else
                if (e.ev != "view" && e.mode != null) return false
                // metadata only - a derivation is small
                if (bytes(e) > MAX_DRAW_BYTES) return false
            }
        }
        return true
    }

    /** Decode+validate one object: null = malformed or rejected by [valid]. */
    fun decode(o: JSONObject): AskEvent? = try {
        // A missing or mistyped id or at throws, and the catch below turns that into null before
        // the type is known.
        val id = o.getString("id"); val at = o.getLong("at")
        val event: AskEvent = when (o.getString("t")) {
            T_RES -> {
            // Non-boolean values read as absent instead of rejecting the line, unlike string
            // fields read through optNullableString.
            val solved = o.opt("solved") as? Boolean
            val hint = o.opt("hint") as? Boolean
            AskEvent.Res(
                id = id, at = at,
                res = o.getString("res"), v = o.getInt("v"), ev = o.getString("ev"),
                from = o.optNullableString("from"), pos = o.optIntOrNull("pos"),
                dur = o.optIntOrNull("dur"), q = o.optNullableString("q"),
                bytes = (o.opt("bytes") as? Number)?.toLong(),
                host = o.optNullableString("host"), k = o.optIntOrNull("k"),
                solved = solved, hint = hint,
                kind = o.optNullableString("kind"), note = o.optNullableString("note"),
                net = o.optNullableString("net"), speed = o.optIntOrNull("speed")
            )
        }
            T_DRAW -> AskEvent.Draw(
                id = id, at = at,
                thread = o.getString("thread"), turnId = o.getString("turnId"),
                ev = o.getString("ev"), use = o.getString("use"),
                skin = o.optNullableString("skin"), code = o.optNullableString("code"),
                mode = o.optNullableString("mode")
            )
            T_READ -> AskEvent.Read(
                id = id, at = at,
                pageId = o.getString("pageId"), bookId = o.getString("bookId"),
                releaseId = o.getString("releaseId"), day = o.getString("day"),
                activeSec = o.getInt("activeSec")
            )
            T_TURN -> {
                // A missing or non-array "lines" becomes an empty list. Any malformed element,
                // such as a non-object or a missing lineKeys array, throws and rejects the line.
                val lines = o.opt("lines")
                    .let { arr ->
                        if (arr is JSONArray) (0 until arr.length()).map { i ->
                            val l = arr.getJSONObject(i)
                            val keys = l.getJSONArray("lineKeys")
                            AskAiPageLines(
                                pageId = l.getString("pageId"),
                                revision = l.optIntOrNull("revision"),
                                lineKeys = (0 until keys.length()).map { keys.getString(it) }
                            )
                        } else emptyList()
                    }
                // A non-object "local" reads as absent; an object that lacks kind or result
                // throws.
                val local = o.opt("local") as? JSONObject
                AskEvent.Turn(
                    id = id, at = at,
                    thread = o.getString("thread"), turn = o.getInt("turn"),
                    turnAt = o.getLong("turnAt"), attempt = o.getInt("attempt"),
                    src = o.getString("src"), key = o.getString("key"),
                    bookId = o.optNullableString("bookId"),
                    topicId = o.optNullableString("topicId"),
                    questionId = o.optNullableString("question") ?: o.optNullableString("questionId"),
                    lines = lines, q = o.getString("q"), via = o.getString("via"),
                    chip = o.optNullableString("chip"), status = o.getString("status"),
                    code = o.optNullableString("code"), care = o.optString("care", "none"),
                    local = local?.let {
                        AskLocalEntry(it.getString("kind"), it.getString("result"))
                    },
                    a = o.optNullableString("a"), faq = o.opt("faq").toFaqRef()
                )
            }
            T_SIGNAL -> AskEvent.Signal(
                id = id, at = at, signal = o.getString("signal"),
                thread = o.optNullableString("thread"),
                turnId = o.optNullableString("turnId"),
                faq = o.optNullableString("faqId")?.let {
                    AskFaqRef(it, o.getInt("faqVersion"))
                },
                reason = o.optNullableString("reason"),
                note = o.optNullableString("note"),
                value = o.optNullableString("value")
            )
            else -> error("t")
        }
        // Every successfully built event must still pass valid(), which gives decode its closed
        // behavior.
        if (valid(event)) event else null
    } catch (t: Throwable) {
        // Because Throwable is caught, every failure while reading or validating ends in null
        // rather than propagating.
        null
    }

    /**
     * An absent key or JSON null gives null; a number, boolean or nested value throws and rejects
     * the whole line.
     */
    private fun JSONObject.optNullableString(k: String): String? =
        when (val v = opt(k)) {
            null, JSONObject.NULL -> null
            is String -> v
            else -> error(k)
        }

    /** an optional number field; anything that is not a number reads as absent */
    private fun JSONObject.optIntOrNull(k: String): Int? =
        (opt(k) as? Number)?.toInt()

    /**
     * Any non-object value, including JSON null, reads as no FAQ reference; an object without id
     * or integer version throws.
     */
    private fun Any?.toFaqRef(): AskFaqRef? =
        (this as? JSONObject)?.let { AskFaqRef(it.getString("id"), it.getInt("version")) }

    /** strict shape probe: the whole line must be exactly one JSON object */
    fun parseLine(line: String): JSONObject? = try {
        val t = JSONTokener(line)
        val v = t.nextValue()
        // nextClean skips trailing whitespace and returns the zero char only at the end of input.
        // "{} x" is rejected, as is a top-level array like "[1]".
        if (t.nextClean() == 0.toChar() && v is JSONObject) v else null
    } catch (e: JSONException) {
        // A syntax error gives null; only JSONException is caught here.
        null
    }
}
