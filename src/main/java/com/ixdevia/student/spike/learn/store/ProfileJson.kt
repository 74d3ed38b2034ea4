/*
 * Converts a Profile to a JSON string and back. encode writes every field, uses explicit JSON
 * nulls for missing values, and sorts sets and updatedAt keys so that equal profiles give equal
 * text. decode first checks the schema number. It then rebuilds each field through private
 * accessors. Older fields fall back to Profile.defaults(), and v2 fields pass through the v2Str,
 * safeLong and v2Year guards. Consent is checked as a single unit by consent().
 */
package com.ixdevia.student.spike.learn.store

import com.ixdevia.student.spike.learn.bookdata.MyBook
import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject

/**
 * Versioned profile envelope. Every field decodes by key with a tolerant default: absent,
 * null or malformed values fall back to the default and unknown keys are ignored.
 *
 * v2 fields are camelCase nullable. Their strings must be 1–300 code points and their
 * numeric values safe integers (≤2^53−1, integral, non-negative), else they decode to null.
 */
internal object ProfileJson {

    /**
     * encode always writes this number, and decode accepts no other value, so changing it makes
     * every previously stored profile fail to decode.
     */
    const val SCHEMA = 1
    /**
     * 2^53−1 is the largest integer a JSON double can hold exactly, so larger values are refused
     * rather than silently rounded.
     */
    private const val MAX_SAFE = 9_007_199_254_740_991L

    /**
     * matches() must cover the whole string, so this accepts 24-hour times from 00:00 to 23:59;
     * "7:30" and "24:00" are rejected.
     */
    private val TIME = Regex("([01][0-9]|2[0-3]):[0-5][0-9]")
    /**
     * Checks only the shape: four digits, dash, two digits, dash, two digits. Month and day values
     * are never range-checked.
     */
    private val DAY = Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}")

    /** Stored researchExport values outside this set make the whole consent `none`. */
    private val CONSENT_VALUES = setOf("granted", "declined")

    /**
     * Nullable fields are written as JSONObject.NULL so the key is still present with a null
     * value. Sets are sorted so the output does not depend on set iteration order.
     */
    fun encode(p: Profile): String {
        val out = JSONObject()
            .put("schema", SCHEMA)
            .put("installId", p.installId)
            .put("onboardedAt", p.onboardedAt ?: JSONObject.NULL)
            .put("intentionSetAt", p.intentionSetAt ?: JSONObject.NULL)
            .put("goal", p.goal ?: JSONObject.NULL)
            .put("examDate", p.examDate ?: JSONObject.NULL)
            .put("classChapterKey", p.classChapterKey ?: JSONObject.NULL)
            .put("studyTime", p.studyTime)
            .put("studyPlace", p.studyPlace)
            .put("sessionMinutes", p.sessionMinutes)
            .put("weeklyGoalDays", p.weeklyGoalDays)
            // Object encoding `{days, fromWeek}`.
            .put("pendingWeeklyGoal",
                p.pendingWeeklyGoal?.let { (d, w) -> JSONObject().put("days", d).put("fromWeek", w) }
                    ?: JSONObject.NULL)
            .put("reminderEnabled", p.reminderEnabled)
            .put("sleepStart", p.sleepStart)
            .put("sleepEnd", p.sleepEnd)
            .put("bilingual", p.bilingual)
            .put("reduceMotion", p.reduceMotion)
            .put("haptics", p.haptics)
            .put("breakReminders", p.breakReminders)
            .put("nickname", p.nickname ?: JSONObject.NULL)
            .put("groupId", p.groupId ?: JSONObject.NULL)
            .put("shownCeremonies", JSONArray(p.shownCeremonies.sorted()))
            .put("shownCoach", JSONArray(p.shownCoach.sorted()))
            .put("confidenceExplained", p.confidenceExplained)
            .put("syncCursor", p.syncCursor ?: JSONObject.NULL)
            .put("lastSyncAt", p.lastSyncAt ?: JSONObject.NULL)
            .put("sleepChosen", p.sleepChosen)
            .put("alsoGoals", JSONArray(p.alsoGoals.filter { it != p.goal }.sorted()))
            // v2 fields.
            .put("goalId", p.goalId ?: JSONObject.NULL)
            .put("classChapterTopicId", p.classChapterTopicId ?: JSONObject.NULL)
            .put("classChapterPrompted", p.classChapterPrompted)
            .put(
                "examTargets",
                JSONArray(p.examTargets.map {
                    JSONObject()
                        .put("examId", it.examId)
                        .put("institutionId", it.institutionId ?: JSONObject.NULL)
                        .put("unitId", it.unitId ?: JSONObject.NULL)
                        .put("examYear", it.examYear ?: JSONObject.NULL)
                }),
            )
            .put(
                "myBooks",
                JSONArray(p.myBooks.map {
                    JSONObject()
                        .put("paperId", it.paperId)
                        .put("bookId", it.bookId)
                        .put("editionId", it.editionId ?: JSONObject.NULL)
                }),
            )
            .put("syllabusChoice",
                p.syllabusChoice?.let { JSONObject().put("examId", it.examId).put("examYear", it.examYear) }
                    ?: JSONObject.NULL)
            .put("cohortCode", p.cohortCode ?: JSONObject.NULL)
            .put("accountId", p.accountId ?: JSONObject.NULL)
            .put(
                "consent",
                JSONObject()
                    .put("researchExport", p.consent.researchExport ?: JSONObject.NULL)
                    .put("version", p.consent.version ?: JSONObject.NULL)
                    .put("at", p.consent.at ?: JSONObject.NULL),
            )
        // updatedAt keys are written in sorted order.
        val sortedUpdated = JSONObject()
        p.updatedAt.toSortedMap().forEach { (k, v) -> sortedUpdated.put(k, v) }
        // toString() gives compact JSON; decode reads this text back.
        return out.put("updatedAt", sortedUpdated).toString()
    }

    /**
     * Throws rather than falling back to defaults in two cases: the JSONObject constructor fails
     * on text that is not a JSON object, and require fails on a schema that is missing (read as
     * -1) or different.
     */
    fun decode(text: String): Profile {
        val o = JSONObject(text)
        val schema = o.optInt("schema", -1)
        require(schema == SCHEMA) { "unsupported profile schema" }
        val d = Profile.defaults()
        // An unknown goal becomes null rather than the default goal, and later steps (alsoGoals)
        // depend on that null.
        val goal = o.str("goal")?.takeIf { it in Profile.GOALS }
        val studyTime = o.str("studyTime")?.takeIf { TIME.matches(it) } ?: d.studyTime
        // Without a stored sleepChosen flag, sleep keys count as chosen only when at least one
        // is stored and the pair is not the legacy 23:30 / 06:30 default; otherwise the
        // current defaults apply.
        val rawSleepStart = o.str("sleepStart")?.takeIf { TIME.matches(it) } ?: d.sleepStart
        val rawSleepEnd = o.str("sleepEnd")?.takeIf { TIME.matches(it) } ?: d.sleepEnd
        // Trace: with no sleepChosen key, a stored pair of 23:30/06:30 falls to the last branch
        // and gets the current defaults. A stored 22:00/06:30 takes the middle branch and is kept
        // as chosen.
        val v1MigratedPair = rawSleepStart == "23:30" && rawSleepEnd == "06:30"
        val legacyKeysPresent = o.has("sleepStart") || o.has("sleepEnd")
        val sleepChosen: Boolean
        val sleepStart: String
        val sleepEnd: String
        // An explicit flag takes priority even when it is false, and the stored times are kept in
        // that case too.
        if (o.has("sleepChosen") && !o.isNull("sleepChosen")) {
            // optBoolean reads booleans and "true"/"false" strings; anything else is false.
            sleepChosen = o.optBoolean("sleepChosen", false)
            sleepStart = rawSleepStart
            sleepEnd = rawSleepEnd
        } else if (legacyKeysPresent && !v1MigratedPair) {
            sleepChosen = true
            sleepStart = rawSleepStart
            sleepEnd = rawSleepEnd
        } else {
            sleepChosen = false
            sleepStart = d.sleepStart
            sleepEnd = d.sleepEnd
        }
        // optJSONObject gives null for an absent key or a value that is not an object, so no
        // pending goal is decoded.
        val weeklyObj = o.optJSONObject("pendingWeeklyGoal")
        val pendingWeeklyGoal = weeklyObj?.let {
            val days = it.optInt("days", 0)
            val from = it.optString("fromWeek", "")
            // Both parts must be valid. For example, {days: 2} or a fromWeek of "week 3" drops the
            // whole pending goal instead of keeping half of it.
            if (days in 3..7 && DAY.matches(from)) days to from else null
        }
        // Out-of-range numbers are clamped, not rejected: sessionMinutes 200 becomes 120 and
        // weeklyGoalDays 1 becomes 3. alsoGoals drops the primary goal, or "hsc" when the goal is
        // null.
        return Profile(
            installId = o.str("installId") ?: "",
            onboardedAt = o.longOrNull("onboardedAt"),
            intentionSetAt = o.longOrNull("intentionSetAt"),
            goal = goal,
            examDate = o.str("examDate")?.takeIf { DAY.matches(it) },
            classChapterKey = o.str("classChapterKey"),
            studyTime = studyTime,
            studyPlace = o.str("studyPlace") ?: d.studyPlace,
            sessionMinutes = o.optInt("sessionMinutes", d.sessionMinutes).coerceIn(5, 120),
            weeklyGoalDays = o.optInt("weeklyGoalDays", d.weeklyGoalDays).coerceIn(3, 7),
            pendingWeeklyGoal = pendingWeeklyGoal,
            reminderEnabled = o.optBoolean("reminderEnabled", d.reminderEnabled),
            sleepStart = sleepStart,
            sleepEnd = sleepEnd,
            bilingual = o.optBoolean("bilingual", d.bilingual),
            reduceMotion = o.optBoolean("reduceMotion", d.reduceMotion),
            haptics = o.optBoolean("haptics", d.haptics),
            breakReminders = o.optBoolean("breakReminders", d.breakReminders),
            nickname = o.str("nickname"),
            groupId = o.str("groupId"),
            shownCeremonies = o.stringSet("shownCeremonies"),
            shownCoach = o.stringSet("shownCoach"),
            confidenceExplained = o.optBoolean("confidenceExplained", false),
            syncCursor = o.str("syncCursor"),
            lastSyncAt = o.longOrNull("lastSyncAt"),
            sleepChosen = sleepChosen,
            alsoGoals = o.stringSet("alsoGoals")
                .filter { it in Profile.GOALS && it != (goal ?: "hsc") }.toSet(),
            // ── v2 fields: guarded and defaulting ──
            goalId = o.v2Str("goalId"),
            classChapterTopicId = o.v2Str("classChapterTopicId"),
            classChapterPrompted = o.opt("classChapterPrompted") as? Boolean ?: false,
            examTargets = o.v2Objects("examTargets").mapNotNull { t ->
                t.v2Str("examId")?.let { exam ->
                    ExamTarget(exam, t.v2Str("institutionId"), t.v2Str("unitId"), t.v2Year("examYear"))
                }
            },
            myBooks = o.v2Objects("myBooks").mapNotNull { mb ->
                val paper = mb.v2Str("paperId")
                // A book entry missing either id is skipped; editionId alone may be null.
                val book = mb.v2Str("bookId")
                if (paper == null || book == null) null
                else MyBook(paper, book, mb.v2Str("editionId"))
            },
            syllabusChoice = (o.opt("syllabusChoice") as? JSONObject)?.let { s ->
                val exam = s.v2Str("examId")
                // A year outside 1900–2200, or one that is fractional or negative, drops the whole
                // syllabus choice.
                val year = s.v2Year("examYear")
                if (exam == null || year == null) null else SyllabusChoice(exam, year)
            },
            cohortCode = o.v2Str("cohortCode"),
            accountId = o.v2Str("accountId"),
            consent = consent(o.opt("consent")),
            updatedAt = (o.opt("updatedAt") as? JSONObject)
                ?.let { obj ->
                    obj.keys().asSequence().sorted()
                        .mapNotNull { k -> obj.v2Long(k)?.let { k to it } }
                        .toMap()
                }
                ?: emptyMap(),
        )
    }

    // ── tolerant accessors (absent or explicit-null → null) ──

    private fun JSONObject.str(key: String): String? =
        if (!has(key) || isNull(key)) null else getString(key)

    /**
     * getLong can coerce numeric strings, but a non-numeric value makes it throw, which aborts the
     * whole decode, unlike the v2 accessors that return null.
     */
    private fun JSONObject.longOrNull(key: String): Long? =
        if (!has(key) || isNull(key)) null else getLong(key)

    /**
     * A value that is not an array gives an empty set. Duplicate strings collapse into one entry.
     */
    private fun JSONObject.stringSet(key: String): Set<String> {
        val arr = optJSONArray(key) ?: return emptySet()
        return (0 until arr.length()).map { arr.getString(it) }.toSet()
    }

    /** 1–300 Unicode code points; other types, empty or over-length → null. */
    private fun v2Str(v: Any?): String? = (v as? String)?.takeIf {
        // Counts code points, not chars, so a character outside the BMP counts as 1 even though it
        // uses two chars.
        val n = it.codePointCount(0, it.length)
        n in 1..300
    }

    private fun JSONObject.v2Str(key: String): String? = v2Str(opt(key))

    /** Array of objects; absent/wrong-type → empty, non-object elements skipped. */
    private fun JSONObject.v2Objects(key: String): List<JSONObject> {
        val arr = opt(key) as? JSONArray ?: return emptyList()
        // Elements that are not objects, such as numbers or nulls, are dropped silently, and the
        // rest of the array is kept.
        return (0 until arr.length()).mapNotNull { arr.opt(it) as? JSONObject }
    }

    /** Safe-integer numeric value (≤2^53−1, integral, non-negative) else null. */
    private fun safeLong(v: Any?): Long? {
        // Only real JSON numbers pass; a numeric string such as "42" gives null.
        val n = v as? Number ?: return null
        val bd = try {
            // Parsing the number's text avoids converting through double. NaN or infinite doubles
            // make the BigDecimal constructor throw, which becomes null.
            BigDecimal(n.toString())
        } catch (e: NumberFormatException) {
            return null
        }
        // Example: 5.0 strips to scale 0 and is accepted, while 5.5 keeps scale 1 and is rejected.
        // Zero skips this check, so 0.0 is always accepted.
        if (bd.signum() != 0 && bd.stripTrailingZeros().scale() > 0) return null // non-integral
        // Example: 9007199254740992 (2^53) gives null, while 9007199254740991 is returned as is.
        return if (bd.signum() < 0 || bd > BigDecimal.valueOf(MAX_SAFE)) null else bd.toLong()
    }

    /**
     * Used per updatedAt entry, so one bad value drops only its own key, not the whole map.
     */
    private fun JSONObject.v2Long(key: String): Long? = safeLong(opt(key))

    /** Safe integer within [1900, 2200], else null. */
    private fun JSONObject.v2Year(key: String): Int? =
        safeLong(opt(key))?.takeIf { it in 1900L..2200L }?.toInt()

    /**
     * The consent grammar: absent or null fields decode to null; if any stored field fails its
     * rule, the entire consent is `none` (all three null).
     */
    private fun consent(v: Any?): Consent {
        // A consent value that is absent, null or not an object decodes to NONE.
        val o = v as? JSONObject ?: return Consent.NONE
        // An explicit JSON null counts as absent, so {"researchExport": null} still gives a valid
        // consent with a null choice.
        fun absent(key: String) = !o.has(key) || o.isNull(key)
        val choice = o.opt("researchExport")
        val ver = o.opt("version")
        val at = o.opt("at")
        // Example: researchExport "yes" returns NONE even when version and at are valid.
        if (!absent("researchExport") && (choice !is String || choice !in CONSENT_VALUES)) return Consent.NONE
        if (!absent("version") && v2Str(ver) == null) return Consent.NONE
        // An at of -1 or 1.5 fails safeLong and resets the whole consent.
        if (!absent("at") && safeLong(at) == null) return Consent.NONE
        // The casts cannot fail: any present value that was not a string has already caused a
        // return of NONE above.
        return Consent(
            researchExport = if (!absent("researchExport")) choice as String else null,
            version = if (!absent("version")) ver as String else null,
            at = if (!absent("at")) safeLong(at) else null,
        )
    }
}
