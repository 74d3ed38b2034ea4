/*
 * Checks a configuration release (a manifest plus the part files it pins) and turns it into a
 * ProductConfig. validate parses the manifest, confirms its content-derived id, then loads each
 * listed part through the supplied file lookup, checking hash, schema and version before keeping
 * it in a kind-keyed map. Every later rule block reads only that map and the manifest, appending
 * to one findings list that is sorted whenever validate returns. parse reads the same inputs
 * without any of those checks, reading fields leniently and substituting interim defaults for
 * absent parts. Both rely on the strict parseJson, the pointer-building at helper and the tolerant
 * readers near the end.
 */
package com.ixdevia.student.spike.learn.config

import com.ixdevia.student.spike.learn.bookdata.BookDataException
import com.ixdevia.student.spike.learn.bookdata.CanonJson
import com.ixdevia.student.spike.learn.bookdata.TopicMap
import com.ixdevia.student.spike.learn.bookdata.Vocab
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener
import java.math.BigDecimal
import java.time.LocalDate

/**
 * Validates product configuration releases (a manifest pinning each part file by sha256 and
 * version) and parses them into a [ProductConfig]. Parts a release does not carry fall back to
 * [com.ixdevia.student.spike.learn.config.ConfigDefaults.INTERIM].
 */
object ProductConfigContract {
    /**
     * Used as the location prefix for every finding about the manifest itself, and as the file
     * name that the manifest-wide dev- scan reports against.
     */
    const val RELEASE_FILE = "config-release.json"
    /**
     * A rule whose status is unverified must carry exactly this label key; R4 uses the same test
     * to decide whether a release is practice-only.
     */
    const val PRACTICE_RULE = "practice-rule"

    /** Part data kind → its file name. */
    val PARTS: Map<String, String> = linkedMapOf(
        "app-copy-1" to "app-copy.json",
        "channels-1" to "channels.json",
        "exam-calendar-1" to "exam-calendar.json",
        "exam-rules-1" to "exam-rules.json",
        "feature-flags-1" to "feature-flags.json",
        "goals-1" to "goals.json",
        "helplines-1" to "helplines.json",
        "mock-blueprint-1" to "mock-blueprints.json",
        "syllabus-scope-1" to "syllabus-scope.json",
        "wellbeing-1" to "wellbeing.json"
    )

    /** Every finding code with its severity. */
    val CODES: Map<String, String> = linkedMapOf(
        "CFG_SCHEMA" to "error",
        "CFG_HASH" to "error",
        "CFG_APPROVALS" to "error",
        "CFG_INTERIM_UNAPPROVED" to "warning",
        "CFG_UNVERIFIED_UNLABELLED" to "error",
        "CFG_GOAL_RULES" to "error",
        "CFG_BLUEPRINT_SELECTOR" to "error",
        "CFG_VOCAB_REF" to "error",
        "CFG_TOPIC_REF" to "error",
        "CFG_CALENDAR_EVIDENCE" to "error",
        "CFG_COPY_NUKTA" to "error",
        "CFG_COPY_3D" to "error",
        "CFG_HELPLINE_STALE" to "warning",
        "CFG_FLAGS_ON" to "error",
        "CFG_DEV_ID" to "error"
    )

    /** The filters a blueprint section selector may name. */
    val QUERY_FILTERS: Set<String> = setOf(
        "institution", "institutionKind", "exam", "family", "category", "level", "unit",
        "shift", "format", "years", "lastYears", "examPaper", "bookRef", "kind", "subtype",
        "origin", "book", "edition", "bookChapter", "author", "part", "topic", "syllabus",
        "outcome", "formula", "line", "item", "page", "minTimesAsked", "answer", "text",
        "language", "paper"
    )

    // Channels that need approvals and refuse enabled flags and dev- ids.
    private val RESTRICTED = setOf("pilot", "production")
    // YA/DDA/DDHA followed by a separate nukta U+09BC instead of the precomposed letter.
    private val DECOMPOSED_NUKTA = Regex("[\u09AF\u09A1\u09A2]\u09BC")
    // Bengali digit three followed by "D" or by DDA + vowel sign I (3D).
    private val THREE_D = Regex("\u09E9D|\u09E9\u09A1\u09BF")

    /**
     * Sort key for findings: errors come first, then warnings, then info. A severity missing from
     * this map gets rank 3 in done and sorts last.
     */
    private val SEVERITY_RANK = mapOf("error" to 0, "warning" to 1, "info" to 2)

    /** `cr1:` + the hash of the canonical release with `configReleaseId` removed. */
    fun releaseId(release: JSONObject): String {
        // The manifest is copied through its string form, so removing the id does not change the
        // caller's object. The hash covers everything except the id, which lets the id live inside
        // the content it is derived from.
        val unsigned = JSONObject(release.toString())
        unsigned.remove("configReleaseId")
        // CanonJson can throw BookDataException for content it cannot encode; validate turns that
        // into a CFG_SCHEMA finding.
        return "cr1:" + CanonJson.hashOf(unsigned)
    }

    /** pass = no error finding. */
    fun verdict(findings: List<ConfigFinding>): String =
        if (findings.any { it.severity == "error" }) "fail" else "pass"

    /**
     * Validates a release manifest together with its part files and returns the findings sorted
     * by severity, code, location and detail. Vocabulary and topic reference checks are skipped
     * when [vocab] or [topicMap] is null.
     */
    fun validate(
        releaseJson: ByteArray, files: (file: String) -> ByteArray?,
        vocab: Vocab?, topicMap: TopicMap?
    ): List<ConfigFinding> {
        // All rule blocks append here. add looks up the severity with getValue, so a code that is
        // missing from CODES throws instead of being recorded.
        val f = mutableListOf<ConfigFinding>()
        fun add(code: String, where: String, detail: String? = null) {
            f.add(ConfigFinding(code, where, CODES.getValue(code), detail))
        }
        // A lambda, so the early returns and the final return share one ordering: severity rank,
        // then code, then location, then detail with null read as empty. For example, an error
        // CFG_HASH sorts before an error CFG_SCHEMA, and both sort before any warning.
        val done: () -> List<ConfigFinding> = {
            f.sortedWith(
                compareBy(
                    { SEVERITY_RANK[it.severity] ?: 3 }, { it.code },
                    { it.where }, { it.detail ?: "" }
                )
            )
        }

        // [R1] the release's own shape.
        val release = parseJson(releaseJson)
        // Anything parseJson rejects (bad UTF-8 JSON, a BOM, trailing content or a bare scalar)
        // ends validation with a single finding.
        if (release == null) {
            add("CFG_SCHEMA", at(RELEASE_FILE), "invalid JSON"); return done()
        }
        // The release schema has to be registered; the !! throws if ConfigSchemas returns null.
        val schemaErr = MiniSchema.check(ConfigSchemas.schema("config-release-1")!!, release)
        // Validation stops on the first schema error, or when the top level is an array, because
        // every later rule reads the manifest as an object. The location is the schema error's
        // path appended after '#'.
        if (schemaErr != null || release !is JSONObject) {
            add("CFG_SCHEMA", RELEASE_FILE + "#" + (schemaErr?.path ?: ""), schemaErr?.keyword)
            return done()
        } else {
            val rel = release

            // [R2] the manifest id is derived from its content with the id removed.
            val computedId = try {
                // Canonical encoding can reject content the schema allowed. That case is reported
                // as CFG_SCHEMA with the exception code, and no further rules run.
                releaseId(rel)
            } catch (e: BookDataException) {
                add("CFG_SCHEMA", at(RELEASE_FILE), e.code); return done()
            }
            // A wrong id is recorded, but validation goes on, so part problems are still reported
            // in the same run.
            if (computedId != rel.getString("configReleaseId")) {
                add("CFG_HASH", at(RELEASE_FILE, "configReleaseId"), "configReleaseId does not match the manifest")
            }

            // [R3] every part resolves by pinned path and matches its pinned sha256 and version.
            val parts = LinkedHashMap<String, Part>()
            val containsArr = rel.getJSONArray("contains")
            // Part kinds and paths must each be unique. The first entry to use one wins; later
            // repeats are reported and are never loaded.
            val seenParts = HashSet<String>(); val seenPaths = HashSet<String>()
            for (i in 0 until containsArr.length()) {
                val c = containsArr.getJSONObject(i)
                val cat = at(RELEASE_FILE, "contains", i)
                val partKind = c.getString("part"); val partPath = c.getString("path")
                // Example: two entries both naming goals-1 with different paths produce a
                // duplicate finding at the second entry's contains index, and only the first file
                // is checked.
                if (partKind in seenParts || partPath in seenPaths) {
                    add("CFG_SCHEMA", cat, "duplicate part or path"); continue
                }
                seenParts.add(partKind); seenPaths.add(partPath)
                val bytes = files(partPath)
                if (bytes == null) {
                    add("CFG_HASH", at(partPath), "file missing"); continue
                }
                // The hash is taken over the raw bytes before parsing, so reformatting a part
                // breaks its pin even when the JSON content stays the same.
                if (CanonJson.sha256Hex(bytes) != c.getString("sha256")) {
                    add("CFG_HASH", at(partPath), "sha256 mismatch"); continue
                }
                // Hashing runs before parsing, so a file that matches its pin but is not a JSON
                // object or array is still reported here as invalid JSON.
                val part = parseJson(bytes)
                if (part == null) {
                    add("CFG_SCHEMA", at(partPath), "invalid JSON"); continue
                }
                val partSchema = ConfigSchemas.schema(partKind) ?: continue // a part kind without a schema is skipped
                val partErr = MiniSchema.check(partSchema, part)
                if (partErr != null) {
                    add("CFG_SCHEMA", partPath + "#" + partErr.path, partErr.keyword); continue
                }
                // The version is compared by value with deepEquals. A mismatch is reported at the
                // manifest entry's version, not inside the part.
                if (!Json.deepEquals((part as JSONObject).get("version"), c.get("version"))) {
                    add("CFG_SCHEMA", at(RELEASE_FILE, "contains", i, "version"), "version differs from the part")
                    continue
                }
                // Only parts that pass every check reach this map. Later rules treat a failed part
                // as absent, so a broken part yields its own finding but no cross-reference
                // findings.
                parts[partKind] = Part(part, partPath)
            }
            // Built from every listed kind, including ones that failed to load, so approval
            // requirements follow what the manifest claims it contains.
            val containedParts = (0 until containsArr.length())
                .map { containsArr.getJSONObject(it).getString("part") }.toSet()

            val rulesPart = parts["exam-rules-1"]; val goalsPart = parts["goals-1"]
            val blueprintPart = parts["mock-blueprint-1"]; val calendarPart = parts["exam-calendar-1"]
            val scopePart = parts["syllabus-scope-1"]; val helplinePart = parts["helplines-1"]
            val flagsPart = parts["feature-flags-1"]
            val channel = rel.getString("channel")

            // [R4] restricted channels need distinct approvers: one, or two when the release
            // contains exam rules or mock blueprints.
            if (channel in RESTRICTED) {
                // Example: a release listing goals-1 and mock-blueprint-1 needs two approvers; one
                // listing only app-copy-1 and helplines-1 needs one.
                val required = if ("exam-rules-1" !in containedParts && "mock-blueprint-1" !in containedParts) 1 else 2
                // Approvers are counted by distinct userId, so two approvedBy entries from the
                // same user count as one.
                val verified = objects(rel, "approvedBy").map { it.getString("userId") }.toSet().size
                if (verified < required) {
                    // Practice-only: no exam rules contained, or every rule is an unverified practice rule.
                    val practiceOnly = "exam-rules-1" !in containedParts || rulesPart != null && rulesPart.doc.let { d ->
                        objects(d, "rules").all {
                            // all is true on an empty list, so a rules part with no rules counts
                            // as practice-only. If exam-rules-1 is listed but failed to load,
                            // rulesPart is null and the release is not practice-only.
                            it.getString("status") == "unverified" &&
                                it.getString("labelKey") == PRACTICE_RULE
                        }
                    }
                    // An interim pilot release of practice-only material is only a warning.
                    val interimHonest = rel.optBoolean("interim", false) &&
                        channel == "pilot" && practiceOnly
                    // The detail reports the counts, for example "1 of 2 approvers". The code
                    // depends only on channel, the interim flag and practice-only status.
                    add(
                        if (interimHonest) "CFG_INTERIM_UNAPPROVED" else "CFG_APPROVALS",
                        at(RELEASE_FILE, "approvedBy"),
                        "$verified of $required approvers"
                    )
                }
            }

            // [R5] any part's unverified rule carries the practice-rule label.
            rulesPart?.let { rp ->
                objects(rp.doc, "rules").forEachIndexed { i, r ->
                    if (r.getString("status") == "unverified" && r.getString("labelKey") != PRACTICE_RULE) {
                        // Reported at the labelKey, with no detail. This runs for every channel,
                        // not only restricted ones.
                        add("CFG_UNVERIFIED_UNLABELLED", at(rp.file, "rules", i, "labelKey"))
                    }
                }
            }

            // [R6] rules-1 <-> goals-1 references.
            if (rulesPart != null && goalsPart != null) {
                // Both id sets are built once, before the checks; duplicate ids collapse into one
                // entry.
                val ruleIds = objects(rulesPart.doc, "rules").map { it.getString("rulesId") }.toSet()
                val goalIds = objects(goalsPart.doc, "goals").map { it.getString("goalId") }.toSet()
                // Every goal's default rules id names a shipped rules set.
                objects(goalsPart.doc, "goals").forEachIndexed { i, g ->
                    if (g.getString("defaultRulesId") !in ruleIds) {
                        // Example: a goal whose defaultRulesId names a rules id that does not
                        // occur in the loaded rules part is reported at that goal's
                        // defaultRulesId.
                        add("CFG_GOAL_RULES", at(goalsPart.file, "goals", i, "defaultRulesId"))
                    }
                }
                // Checks the reverse direction: each goalIds entry of each rules set must name a
                // loaded goal. The location includes the entry index j.
                objects(rulesPart.doc, "rules").forEachIndexed { i, r ->
                    strings(r, "goalIds").forEachIndexed { j, gid ->
                        if (gid !in goalIds) add("CFG_GOAL_RULES", at(rulesPart.file, "rules", i, "goalIds", j))
                    }
                }
            }

            // [R7] blueprint section selectors use only allowlisted filters; [R6]'s rulesId pin too.
            blueprintPart?.let { bp ->
                val ruleIds = rulesPart?.let { objects(it.doc, "rules").map { r -> r.getString("rulesId") }.toSet() }
                // ruleIds is null when no rules part loaded, and then the rulesId pin check is
                // skipped. A blueprint whose rulesId is absent or not a string is not checked.
                objects(bp.doc, "blueprints").forEachIndexed { bi, b ->
                    val pin = b.opt("rulesId")
                    if (ruleIds != null && pin is String && pin !in ruleIds) {
                        add("CFG_GOAL_RULES", at(bp.file, "blueprints", bi, "rulesId"))
                    }
                    objects(b, "sections").forEachIndexed { si, s ->
                        val selector = s.getJSONObject("selector")
                        // Keys are sorted, so findings come out in a stable order. A key is
                        // reported when it is "marks" or is not in QUERY_FILTERS, and each bad key
                        // gets its own finding located at that key.
                        Json.keys(selector).sorted().forEach { key ->
                            if (key == "marks" || key !in QUERY_FILTERS) {
                                add("CFG_BLUEPRINT_SELECTOR", at(bp.file, "blueprints", bi, "sections", si, "selector", key))
                            }
                        }
                    }
                }
            }

            // [R8] every pinned reference resolves against the vocabulary → CFG_VOCAB_REF.
            vocab?.let { voc ->
                val vocabDoc = try {
                    // The vocabulary's JSON text is parsed here, once per validate call.
                    JSONObject(voc.json)
                } catch (e: JSONException) {
                    // Unparsable vocabulary text becomes an empty object. Every registry is then
                    // empty, so every string reference below is reported.
                    JSONObject()
                }
                val exams = registry(vocabDoc.optJSONArray("exams"), "examId")
                val institutions = registry(vocabDoc.optJSONArray("institutions"), "institutionId")
                val families = registry(vocabDoc.optJSONArray("examFamilies"), "familyId")
                // checkRef looks up the registry with getValue, so only these three kind names may
                // be passed to it.
                val registries = mapOf("exam" to exams, "institution" to institutions, "family" to families)
                // Non-string values (missing, null, numbers) are skipped. Each check gets a fresh
                // seen set, so cycle tracking never carries over from one reference to the next.
                fun checkRef(kind: String, value: Any?, where: String) {
                    if (value is String && !resolvable(registries.getValue(kind), value, HashSet())) {
                        add("CFG_VOCAB_REF", where, "$kind $value")
                    }
                }
                // Only arrays are walked; anything else is ignored. Each element is checked with
                // its index appended to the location segments.
                fun checkRefs(kind: String, value: Any?, file: String, vararg segments: Any) {
                    if (value is JSONArray) {
                        for (i in 0 until value.length()) {
                            checkRef(kind, value.opt(i), at(file, *segments, i))
                        }
                    }
                }
                rulesPart?.let { rp ->
                    objects(rp.doc, "rules").forEachIndexed { i, r ->
                        checkRef("exam", r.opt("examId"), at(rp.file, "rules", i, "examId"))
                    }
                }
                goalsPart?.let { gp ->
                    objects(gp.doc, "goals").forEachIndexed { i, g ->
                        checkRefs("exam", g.opt("examIds"), gp.file, "goals", i, "examIds")
                        checkRefs("family", g.opt("familyIds"), gp.file, "goals", i, "familyIds")
                    }
                }
                blueprintPart?.let { bp ->
                    objects(bp.doc, "blueprints").forEachIndexed { i, b ->
                        checkRef("exam", b.opt("examId"), at(bp.file, "blueprints", i, "examId"))
                        objects(b, "sections").forEachIndexed { si, s ->
                            val selector = s.getJSONObject("selector")
                            // A selector may give each of these filters as a single string or as
                            // an array, and both shapes are checked against the matching registry.
                            listOf("exam", "institution", "family")
                                .forEach { key ->
                                    val value = selector.opt(key)
                                    if (value is JSONArray) {
                                        checkRefs(key, value, bp.file, "blueprints", i, "sections", si, "selector", key)
                                    } else {
                                        checkRef(key, value, at(bp.file, "blueprints", i, "sections", si, "selector", key))
                                    }
                                }
                        }
                    }
                }
                calendarPart?.let { cp ->
                    objects(cp.doc, "calendars").forEachIndexed { ci, cl ->
                        val covers = cl.getJSONObject("covers")
                        // Calendar covers lists are checked here only for vocabulary resolution;
                        // R10 checks the same lists for coverage.
                        checkRefs("exam", covers.opt("examIds"), cp.file, "calendars", ci, "covers", "examIds")
                        checkRefs("institution", covers.opt("institutionIds"), cp.file, "calendars", ci, "covers", "institutionIds")
                        // Each sitting's examId and institutionId are checked one by one; a
                        // sitting without an institutionId is skipped by checkRef.
                        objects(cl, "sittings").forEachIndexed { si, sit ->
                            checkRef("exam", sit.opt("examId"), at(cp.file, "calendars", ci, "sittings", si, "examId"))
                            checkRef("institution", sit.opt("institutionId"), at(cp.file, "calendars", ci, "sittings", si, "institutionId"))
                        }
                    }
                }
                scopePart?.let { sp ->
                    objects(sp.doc, "scopes").forEachIndexed { i, s ->
                        checkRef("exam", s.opt("examId"), at(sp.file, "scopes", i, "examId"))
                    }
                }
            }

            // [R9] every scope topicId resolves in the topic map → CFG_TOPIC_REF.
            if (topicMap != null) {
                // Runs only when both a topic map was supplied and the scope part loaded. topicId
                // is read with getString, so an entry without one throws.
                scopePart?.let { sp ->
                    objects(sp.doc, "scopes").forEachIndexed { si, s ->
                        objects(s, "entries").forEachIndexed { ei, e ->
                            val topicId = e.getString("topicId")
                            // The topic id itself is the detail, so two bad references in one file
                            // sort by location first and then by id.
                            if (!topicResolvable(topicMap, topicId, HashSet())) {
                                add("CFG_TOPIC_REF", at(sp.file, "scopes", si, "entries", ei, "topicId"), topicId)
                            }
                        }
                    }
                }
            }

            // [R10] calendar evidence: bounded, gap-free, no held row without evidence.
            calendarPart?.let { cp ->
                objects(cp.doc, "calendars").forEachIndexed { ci, cl ->
                    val covers = cl.getJSONObject("covers")
                    // Duplicates collapse into sets; these sets define which sittings count as
                    // inside the calendar's covers.
                    val exams = strings(covers, "examIds").toSet()
                    val institutions = strings(covers, "institutionIds").toSet()
                    // from and to are inclusive start years.
                    val from = covers.getInt("from"); val to = covers.getInt("to")
                    // A reversed range is reported but does not stop the checks. from..to is then
                    // empty, so the gap loop adds nothing, and every sitting falls outside covers.
                    if (from > to) {
                        add("CFG_CALENDAR_EVIDENCE", at(cp.file, "calendars", ci, "covers"), "from after to")
                    }
                    val counts = HashMap<String, Int>()
                    objects(cl, "sittings").forEachIndexed { si, sit ->
                        val where = at(cp.file, "calendars", ci, "sittings", si)
                        // A held sitting needs an evidence key whose value is not null; a sitting
                        // that was not held needs no evidence.
                        if (sit.getBoolean("held") && (!sit.has("evidence") || sit.isNull("evidence"))) {
                            add("CFG_CALENDAR_EVIDENCE", where, "held without evidence")
                        }
                        val examId = sit.getString("examId"); val year = sit.getInt("startYear")
                        val instId = sit.opt("institutionId")
                        // The institution test applies only when the sitting names a string
                        // institution and the covers list institutions. An empty institutionIds
                        // list accepts any institution.
                        if (examId !in exams || year < from || year > to ||
                            (instId is String && institutions.isNotEmpty() && instId !in institutions)
                        ) {
                            add("CFG_CALENDAR_EVIDENCE", where, "outside covers")
                        } else {
                            // Only rows inside covers are counted, keyed by exam and start year
                            // regardless of institution.
                            val key = "$examId $year"; counts[key] = (counts[key] ?: 0) + 1
                        }
                    }
                    // Each covered exam and year must have exactly one row. Example: exam X
                    // covering 2020 to 2022 with rows for 2020, 2020 and 2022 gives "X 2020: 2
                    // rows" and "X 2021: 0 rows".
                    for (examId in exams.sorted()) {
                        for (year in from..to) {
                            val n = counts["$examId $year"] ?: 0
                            if (n != 1) add("CFG_CALENDAR_EVIDENCE", at(cp.file, "calendars", ci, "covers"), "$examId $year: $n rows")
                        }
                    }
                }
            }

            // [R11] no letter written with a separate nukta in copy strings.
            listOf("app-copy-1", "wellbeing-1", "helplines-1").forEach { kind ->
                parts[kind]?.let { part ->
                    eachString(part.doc, emptyList<Any>()) { text, path ->
                        if (DECOMPOSED_NUKTA.containsMatchIn(text)) {
                            // Object keys are visited as well as values, so a key containing the
                            // pattern is reported too. The path list is spread into at to build
                            // the pointer.
                            add("CFG_COPY_NUKTA", at(part.file, *path.toTypedArray()))
                        }
                    }
                }
            }

            // [R12] no Bengali 3D claim ships.
            parts.keys.sorted().forEach { kind ->
                val part = parts.getValue(kind)
                // Scans every loaded part in sorted kind order, so output is stable. The manifest
                // itself is not scanned by this rule.
                eachString(part.doc, emptyList<Any>()) { text, path ->
                    if (THREE_D.containsMatchIn(text)) add("CFG_COPY_3D", at(part.file, *path.toTypedArray()))
                }
            }

            // [R13] a helpline verified more than 180 days before the release's asOf is stale.
            helplinePart?.let { hp ->
                val asOf = rel.getString("asOf")
                // asOf and verifiedAt must be yyyy-MM-dd strings for daysBetween; other shapes
                // throw.
                objects(hp.doc, "helplines").forEachIndexed { i, h ->
                    val days = daysBetween(h.getString("verifiedAt"), asOf)
                    // The comparison is strict: a helpline verified exactly 180 days before asOf
                    // passes, while 181 days is stale. A verifiedAt after asOf gives a negative
                    // count and passes.
                    if (days > STALE_DAYS) {
                        add("CFG_HELPLINE_STALE", at(hp.file, "helplines", i, "verifiedAt"), "$days days before asOf")
                    }
                }
            }

            // [R14] restricted channels ship no enabled feature flag and no dev- identifier.
            if (channel in RESTRICTED) {
                flagsPart?.let { fp ->
                    val flags = fp.doc.getJSONObject("flags")
                    // Only a literal boolean true is reported; a string "true" or the number 1 is
                    // not.
                    Json.keys(flags).sorted().forEach { name ->
                        if (flags.opt(name) == true) {
                            add("CFG_FLAGS_ON", at(fp.file, "flags", name))
                        }
                    }
                }
                // Any key or string value starting with "dev-" is refused.
                fun devRef(doc: JSONObject, file: String) {
                    // Because eachString visits keys as well as values, both a key and a string
                    // value that start with dev- are reported.
                    eachString(doc, emptyList<Any>()) { text, path ->
                        if (text.startsWith("dev-")) add("CFG_DEV_ID", at(file, *path.toTypedArray()))
                    }
                }
                // Unlike R12, this scan also covers the manifest, reported under RELEASE_FILE.
                devRef(rel, RELEASE_FILE)
                parts.keys.sorted().forEach { kind -> parts.getValue(kind).let { devRef(it.doc, it.file) } }
            }

            // All rule blocks have run; findings are returned sorted by done.
            return done()
        }
    }

    /** Parses a release into a [ProductConfig]; parts it does not carry fall back to
     * [ConfigDefaults.INTERIM] (calendars, scopes and app copy to empty). Throws
     * [ConfigException] when the release or a listed part is not a JSON object, or a listed
     * part file is missing. */
    fun parse(releaseJson: ByteArray, files: (file: String) -> ByteArray?): ProductConfig {
        // No hash, schema, approval or reference checks are made here; only structural problems
        // throw.
        val release = parseJson(releaseJson) as? JSONObject
            ?: throw ConfigException("CFG_SCHEMA", at(RELEASE_FILE))
        val parts = HashMap<String, JSONObject>()
        // A manifest without contains loads no parts, so every field takes its default.
        val containsArr = release.optJSONArray("contains") ?: JSONArray()
        for (i in 0 until containsArr.length()) {
            // Non-object entries are skipped without error.
            val entry = containsArr.optJSONObject(i) ?: continue
            val kind = entry.optString("part")
            val partPath = entry.optString("path")
            // Unknown kinds are ignored. A repeated kind keeps its first entry, which matches
            // validate's rule that the first entry wins.
            if (kind !in PARTS || kind in parts) continue
            // A known kind whose file is missing throws, even though leaving the kind out of the
            // manifest would simply yield defaults.
            val bytes = files(partPath) ?: throw ConfigException("CFG_HASH", at(partPath))
            parts[kind] = parseJson(bytes) as? JSONObject
                ?: throw ConfigException("CFG_SCHEMA", at(partPath))
        }
        // A goals part that is present but has an empty goals array yields an empty list, not the
        // defaults, because only a missing part reaches the ?: fallback.
        val goalRows = parts["goals-1"]?.let { doc -> objects(doc, "goals").map(::goal) }
            ?: ConfigDefaults.INTERIM.goals
        val examRules = parts["exam-rules-1"]?.let { doc -> objects(doc, "rules").map(::rules) }
            ?: ConfigDefaults.INTERIM.rules
        val blueprints = parts["mock-blueprint-1"]?.let { doc -> objects(doc, "blueprints").map(::blueprint) }
            ?: ConfigDefaults.INTERIM.blueprints
        // Calendars and scopes have no interim defaults; without their parts they are empty.
        val calendars = parts["exam-calendar-1"]?.let { doc -> objects(doc, "calendars").map(::calendar) }.orEmpty()
        val scopes = parts["syllabus-scope-1"]?.let { doc -> objects(doc, "scopes").map(::scope) }.orEmpty()
        // Keys are sorted, and entries whose values are not strings are dropped. toMap keeps that
        // sorted insertion order.
        val appCopy = parts["app-copy-1"]?.let { doc ->
            doc.optJSONObject("strings")?.let { s -> Json.keys(s).sorted().mapNotNull { k -> (s.opt(k) as? String)?.let { k to it } }.toMap() }
        } ?: emptyMap()
        // The fallback applies only when no helplines part was loaded; a loaded part is always
        // mapped through helplines(), even if it is sparse.
        val configHelplines = parts["helplines-1"]?.let { ph -> helplines(ph) }
            ?: ConfigDefaults.INTERIM.helplines
        // Tips without a string key are dropped; a missing text becomes an empty string.
        val configWellbeing = parts["wellbeing-1"]?.let { wb ->
            ConfigWellbeing(
                title = wb.optString("title"),
                tips = objects(wb, "tips").mapNotNull { t -> str(t, "key")?.let { it to (str(t, "text") ?: "") } }
            )
        } ?: ConfigDefaults.INTERIM.wellbeing
        // Unlike goals, a loaded channels part without a channels object also falls back to the
        // defaults, because the inner let yields null.
        val channels = parts["channels-1"]?.let { cp -> cp.optJSONObject("channels")?.let { o -> Json.keys(o).sorted().associateWith { k -> strings(o, k) } } }
            ?: ConfigDefaults.INTERIM.channels
        // A flag is on only when its value is the literal boolean true; any other value reads as
        // off.
        val flags = parts["feature-flags-1"]?.let { fp -> fp.optJSONObject("flags")?.let { o -> Json.keys(o).sorted().associateWith { k -> o.opt(k) == true } } }
            ?: ConfigDefaults.INTERIM.flags
        // Missing or non-string manifest fields become empty strings, and interim defaults to
        // false.
        return ProductConfig(
            configReleaseId = str(release, "configReleaseId") ?: "",
            version = str(release, "version") ?: "",
            asOf = str(release, "asOf") ?: "",
            channel = str(release, "channel") ?: "",
            interim = release.optBoolean("interim", false),
            goals = goalRows, rules = examRules, blueprints = blueprints, calendars = calendars,
            scopes = scopes, copy = appCopy, helplines = configHelplines,
            channels = channels, flags = flags, wellbeing = configWellbeing
        )
    }

    /**
     * goalId is read with getString and throws when missing. Every other field is optional and
     * reads as empty.
     */
    private fun goal(g: JSONObject) = Goal(
        goalId = g.getString("goalId"), label = g.optString("label"),
        shortLabel = g.optString("shortLabel"), legacyCodes = strings(g, "legacyCodes"),
        examIds = strings(g, "examIds"), familyIds = strings(g, "familyIds"),
        defaultRulesId = g.optString("defaultRulesId"), defaultFormat = g.optString("defaultFormat")
    )

    /** Decimals arrive as strings; any other value or an unparsable string reads as null. */
    private fun dec(v: Any?): BigDecimal? = (v as? String)?.let { runCatching { BigDecimal(it) }.getOrNull() }

    /**
     * Builds one format entry. marksPerQuestion falls back to marksPerStep and then to 1: with
     * marksPerQuestion absent and marksPerStep "0.5" it is 0.5, and with both absent it is 1.
     * perWrong defaults to zero.
     */
    private fun format(f: JSONObject): FormatRule {
        val time = f.optJSONObject("time")
        val marksStep = dec(f.opt("marksPerStep"))
        val cq = f.optJSONObject("cq")
        // Part marks that are not numbers read as 0 through optInt.
        val partMarks = cq?.optJSONObject("partMarks")?.let { pm -> Json.keys(pm).associateWith { pm.optInt(it) } }
        return FormatRule(
            format = f.getString("format"), questionCount = int(f, "questionCount"),
            perWrong = dec(f.optJSONObject("negativeMarking")?.opt("perWrong")) ?: BigDecimal.ZERO,
            marksPerQuestion = dec(f.opt("marksPerQuestion"))
                ?: (marksStep ?: BigDecimal.ONE),
            secondsPerQuestion = int(time, "secondsPerQuestion"),
            totalMinutes = int(time, "totalMinutes"),
            minutesPerProblem = int(time, "minutesPerProblem"),
            cqPartMarks = partMarks,
            marksPerStep = marksStep,
            optionsCount = int(f, "optionsCount")
        )
    }

    /**
     * The version defaults to 1, and verified is true only when status is exactly "verified". The
     * valid years are the startYear fields inside the validFrom and validTo objects, or null.
     */
    private fun rules(r: JSONObject) = ExamRules(
        rulesId = r.getString("rulesId"), version = r.optInt("version", 1),
        goalIds = strings(r, "goalIds"), examId = str(r, "examId"),
        formats = objects(r, "formats").map(::format),
        verified = r.optString("status") == "verified", labelKey = r.optString("labelKey"),
        level = str(r, "level"),
        validFromYear = int(r.optJSONObject("validFrom"), "startYear"),
        validToYear = int(r.optJSONObject("validTo"), "startYear")
    )

    private fun blueprint(b: JSONObject): Blueprint {
        // Each selector is stored as canonical JSON, so selectors that differ only in key order
        // give the same string. If encoding throws, the plain toString form is kept instead.
        val sections = objects(b, "sections").map { s ->
            val sel = s.optJSONObject("selector") ?: JSONObject()
            // Non-numeric entries in counts are dropped, and numbers are truncated to Int.
            BlueprintSection(
                selectorJson = try {
                    CanonJson.encode(sel)
                } catch (e: BookDataException) {
                    sel.toString()
                },
                counts = (s.optJSONArray("counts") ?: JSONArray())
                    .let { a -> (0 until a.length()).mapNotNull { i -> (a.opt(i) as? Number)?.toInt() } },
                order = s.optString("order")
            )
        }
        // A blueprint is labelled as practice unless it explicitly sets practiceLabel to false.
        return Blueprint(
            blueprintId = b.getString("blueprintId"), version = b.optInt("version", 1),
            rulesId = str(b, "rulesId"), titleKey = b.optString("titleKey"),
            sections = sections, practiceLabel = b.optBoolean("practiceLabel", true),
            examId = str(b, "examId")
        )
    }

    private fun calendar(c: JSONObject): ExamCalendar {
        // A missing covers object gives empty id lists and a from and to of 0.
        val covers = c.optJSONObject("covers") ?: JSONObject()
        return ExamCalendar(
            calendarId = c.optString("calendarId"),
            examIds = strings(covers, "examIds"), institutionIds = strings(covers, "institutionIds"),
            from = covers.optInt("from"), to = covers.optInt("to"),
            sittings = objects(c, "sittings").map { s ->
                Sitting(
                    examId = s.optString("examId"), institutionId = str(s, "institutionId"),
                    unitId = str(s, "unitId"), startYear = s.optInt("startYear"),
                    endYear = s.optInt("endYear"), held = s.optBoolean("held", false)
                )
            }
        )
    }

    private fun scope(s: JSONObject): SyllabusScope {
        // pinnedTo may be absent; str and int read from a null object as null.
        val pin = s.optJSONObject("pinnedTo")
        return SyllabusScope(
            scopeId = s.optString("scopeId"), examId = s.optString("examId"),
            examYear = s.optInt("examYear"), defaultStatus = s.optString("default", "unknown"),
            entries = objects(s, "entries").mapNotNull { e ->
                val topicId = str(e, "topicId") ?: return@mapNotNull null
                // Entries without a string topicId are dropped, and the status defaults to
                // "included". If a topicId repeats, the later entry wins in toMap.
                topicId to (str(e, "status") ?: "included")
            }.toMap(),
            mapId = str(pin, "mapId"),
            mapVersion = int(pin, "mapVersion")
        )
    }

    /**
     * Builds the helpline data from the part. ConfigHelpline is built by position, so the argument
     * order here must match its constructor.
     */
    private fun helplines(d: JSONObject): ConfigHelplines {
        val emergency = d.optJSONObject("emergency") ?: JSONObject()
        return ConfigHelplines(
            helplines = objects(d, "helplines").map { h ->
                ConfigHelpline(
                    h.optString("helplineId"), h.optString("name"), h.optString("description"),
                    h.optString("phoneLine"), h.optString("hoursLine"), h.optString("dialUri"),
                    h.optInt("openFromMinute"), h.optInt("openUntilMinute"),
                    h.optString("zone"), h.optString("verifiedAt")
                )
            },
            emergency = ConfigEmergency(
                emergency.optString("title"), emergency.optString("description"), emergency.optString("dialUri")
            ),
            statusOpen = d.optString("statusOpen"), statusClosed = d.optString("statusClosed"),
            footnote = d.optString("footnote")
        )
    }

    // Parses UTF-8 bytes as one JSON object or array; a leading BOM, trailing content or a
    // bare scalar yields null.
    internal fun parseJson(bytes: ByteArray): Any? {
        // Bytes that are not valid UTF-8 are decoded with replacement characters rather than
        // rejected.
        val text = String(bytes, Charsets.UTF_8)
        // A byte-order mark is refused rather than skipped, so such a file reads as invalid JSON.
        if (text.isNotEmpty() && text[0] == '\uFEFF') return null
        return try {
            val t = JSONTokener(text)
            // Reads exactly one JSON value from the start of the text.
            val value = t.nextValue()
            // whole input is one JSON value (trailing whitespace only)
            if (t.nextClean().code != 0) return null
            // only objects or arrays, never bare scalars
            if (value is JSONObject || value is JSONArray) value else null
        } catch (_: JSONException) { null }
    }

    /** A file plus a JSON-Pointer location, e.g. `file#/scopes/2/entries/0/topicId`. */
    internal fun at(file: String, vararg path: Any): String =
        file + "#" + if (path.isEmpty()) "" else path.joinToString("/", prefix = "/") { Json.pointer(it.toString()) }

    // --- tolerant readers: missing, null or mistyped values read as null or empty ---

    private fun str(o: JSONObject?, k: String): String? = if (o == null || !o.has(k) || o.isNull(k)) null else o.get(k) as? String
    /**
     * Any Number is accepted and truncated to Int, while a numeric string such as "5" reads as
     * null.
     */
    private fun int(o: JSONObject?, k: String): Int? = if (o == null || !o.has(k) || o.isNull(k)) null else (o.get(k) as? Number)?.toInt()
    /**
     * Elements that are not objects are silently dropped. The indices callers get from
     * forEachIndexed therefore match the array positions only when every element is an object.
     */
    private fun objects(o: JSONObject?, k: String): List<JSONObject> {
        if (o == null) return emptyList()
        val a = o.optJSONArray(k) ?: return emptyList()
        return (0 until a.length()).mapNotNull { a.opt(it) as? JSONObject }
    }
    /**
     * Like objects, but it keeps only the string elements.
     */
    private fun strings(o: JSONObject?, k: String): List<String> {
        if (o == null) return emptyList()
        val a = o.optJSONArray(k) ?: return emptyList()
        return (0 until a.length()).mapNotNull { a.opt(it) as? String }
    }

    /**
     * Pairs a loaded part with its path, so findings can point into the right file.
     */
    private class Part(val doc: JSONObject, val file: String)

    // --- vocab reference resolution: a retired id resolves when any replacement resolves ---

    private class RegEntry(val retired: Boolean, val replacedBy: List<String>)

    /**
     * Entries without a string id are skipped, and a repeated id keeps the later entry. An entry
     * counts as retired only when its status is exactly "retired".
     */
    private fun registry(list: JSONArray?, idField: String): Map<String, RegEntry> {
        val map = HashMap<String, RegEntry>()
        if (list != null) {
            for (i in 0 until list.length()) {
                val e = list.opt(i) as? JSONObject ?: continue
                val id = e.opt(idField) as? String ?: continue
                map[id] = RegEntry(e.opt("status") == "retired", strings(e, "replacedBy"))
            }
        }
        return map
    }

    private fun resolvable(
        def: Map<String, RegEntry>, id: String, seen: MutableSet<String>
    ): Boolean {
        // Resolution follows replacements. If A is retired and replaced by B, and B is active, A
        // resolves. An unknown id never resolves, and a retired id with no replacements does not
        // resolve either.
        val e = def[id] ?: return false
        // seen breaks cycles: if A is retired and replaced by A, the second visit finds A in seen
        // and returns false.
        if (id in seen) return false
        if (!e.retired) return true
        seen.add(id)
        return e.replacedBy.any { resolvable(def, it, seen) }
    }

    // --- topic refs: an inactive topic resolves when any replacement resolves ---

    private fun topicResolvable(map: TopicMap, id: String, seen: MutableSet<String>): Boolean {
        // Same walk as resolvable: an active node resolves, an inactive one resolves only through
        // a replacement, and ids not in the map fail.
        val node = map.node(id) ?: return false
        if (id in seen) return false
        if (node.active) return true
        seen.add(id)
        return node.replacedBy.any { topicResolvable(map, it, seen) }
    }

    // --- visits every string value and object key with its JSON path ---

    private fun eachString(value: Any?, path: List<Any>, visit: (String, List<Any>) -> Unit) {
        // Keys are visited in sorted order, each key before its value, and both are reported with
        // the same path. Example: {"a":"dev-x"} visits "a" and then "dev-x", both at path [a].
        // Numbers, booleans and nulls are ignored.
        when (value) {
            is JSONObject -> Json.keys(value).sorted().forEach { key ->
                visit(key, path + key)
                eachString(value.opt(key), path + key, visit)
            }
            is JSONArray -> for (i in 0 until value.length()) {
                eachString(value.opt(i), path + i, visit)
            }
            is String -> visit(value, path)
        }
    }

    // --- day arithmetic on yyyy-MM-dd strings, timezone-free ---

    private fun dayNumber(yyyyMmDd: String): Long =
        LocalDate.of(yyyyMmDd.substring(0, 4).toInt(), 1, 1)
            .plusMonths(yyyyMmDd.substring(5, 7).toLong() - 1)
            .plusDays(yyyyMmDd.substring(8, 10).toLong() - 1)
            .toEpochDay()

    /**
     * Each date counts from January 1 of its year, adding the month and day fields; a day past the
     * month's end rolls into the next month. The result is negative when from is later than to.
     */
    internal fun daysBetween(from: String, to: String): Long = dayNumber(to) - dayNumber(from)

    /**
     * Threshold in days for R13; a helpline is stale only when it is strictly older than this.
     */
    const val STALE_DAYS = 180
}
