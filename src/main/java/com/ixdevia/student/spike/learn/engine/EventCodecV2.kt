/*
 * Converts the v2 learning events to and from single-line JSON objects. encode looks up the
 * event's type code, writes a common header (v, id, t, at, day, zone) through a JsonObjectBuilder,
 * then appends that event class's fields in a fixed order, writing absent optional values as
 * explicit nulls. Decoding enters through fromJson, which wraps decode and turns any SkipLine or
 * JSONException into null, so a bad line is dropped whole and never partly read. decode reads the
 * header first, then each field through req/opt helpers that throw SkipLine at the first missing,
 * mistyped or out-of-range value. The public sets and the private regexes define what decode
 * accepts.
 */
package com.ixdevia.student.spike.learn.engine

import com.ixdevia.student.spike.learn.index.Grading
import com.ixdevia.student.spike.learn.index.QKey
import java.math.BigDecimal
import java.math.BigInteger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Versioned JSON codec for the v2 event set: answer, answer-shown, example-shown, page, boss,
 * exam-start, cq-selfmark and report-filed.
 *
 * An `answer` response is exactly one of option label + option-text hash / self-mark / skip.
 * Decoding is strict: an unknown type or any missing, mistyped or out-of-range field makes
 * [fromJson] return null instead of reinterpreting the line.
 */
object EventCodecV2 {

    /**
     * 2^53 − 1, the largest integer a Double holds exactly; it is the default upper bound of every
     * integer read through reqInt and intValue.
     */
    private const val MAX_SAFE = 9_007_199_254_740_991L

    /**
     * Written as "v" at the start of every encoded line; decode does not read "v" back, it relies
     * on "t" alone.
     */
    const val VERSION = 2

    /** Event type codes handled by this codec. */
    val TYPES = setOf(
        "answer", "answer-shown", "example-shown", "page", "boss",
        "exam-start", "cq-selfmark", "report-filed",
    )

    /**
     * Accepted values of "surface" on an answer-shown event; any other string skips the line.
     */
    val SURFACES = setOf(
        "reader", "bank", "ask", "alternates", "virtual-book", "hint", "feedback",
        "exam", "boss", "session", "board",
    )

    /**
     * Accepted entries of an answer's "assists" array; each entry must be in this set and at most
     * 20 entries are allowed, but repeated entries are not rejected.
     */
    val ASSISTS = setOf("hint1", "hint2", "hint3", "teaching", "ask", "other-books")

    /**
     * Accepted "ring" codes on an answer event.
     */
    val RINGS = setOf("mcq", "ka-kha", "ga", "gha")

    /**
     * Built from the enums so that decode checks a string against exactly the codes the entries
     * define before passing it to the matching of().
     */
    private val PHASES = Phase.entries.map { it.code }.toSet()
    private val OUTCOMES = Outcome.entries.map { it.code }.toSet()
    /**
     * Checks shape only: month and day digits are not range-checked, so any four-two-two digit
     * pattern passes.
     */
    private val DAY = Regex("""^[0-9]{4}-[0-9]{2}-[0-9]{2}$""")
    /**
     * The three hash formats share one shape, a fixed prefix plus exactly 64 lowercase hex digits;
     * uppercase hex fails.
     */
    private val KEY_HASH = Regex("""^kh1:[0-9a-f]{64}$""")
    private val INDEX_ID = Regex("""^li1:[0-9a-f]{64}$""")
    private val OPTION_HASH = Regex("""^oh1:[0-9a-f]{64}$""")
    /**
     * One run of letters, digits, dot, underscore or hyphen, an at sign, then a run of letters,
     * digits, dot, plus or hyphen; callers cap it at 200 code points.
     */
    private val RULES_REF = Regex("""^[A-Za-z0-9._-]+@[A-Za-z0-9.+-]+$""")
    /**
     * Requires the "grp:" prefix followed by at least one character.
     */
    private val GROUP_KEY = Regex("""^grp:.+$""")

    /** Penalty as a simple decimal string: integer part without a leading zero (at most 6
     *  digits) and at most 6 fraction digits; a malformed value skips the line. */
    private val PENALTY = Regex("""^(0|[1-9][0-9]{0,5})(\.[0-9]{1,6})?$""")

    // Lowercase hyphenated UUID.
    val UUID_RE = Regex("""^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$""")

    /**
     * Lists the same classes that type maps to a code, so isV2(e) is true exactly when type(e) is
     * non-null.
     */
    fun isV2(e: LearningEvent): Boolean = e is AnswerV2 || e is AnswerShownEvent ||
        e is ExampleShownV2 || e is PageEventV2 || e is BossEventV2 || e is ExamStartV2 ||
        e is CqSelfMarkV2 || e is ReportFiledEvent

    /**
     * Returns the "t" code written by encode and expected by decode; null for any other
     * LearningEvent, which encode turns into IllegalArgumentException.
     */
    fun type(e: LearningEvent): String? = when (e) {
        is AnswerV2 -> "answer"; is AnswerShownEvent -> "answer-shown"
        is ExampleShownV2 -> "example-shown"; is PageEventV2 -> "page"
        is BossEventV2 -> "boss"; is ExamStartV2 -> "exam-start"
        is CqSelfMarkV2 -> "cq-selfmark"; is ReportFiledEvent -> "report-filed"
        else -> null
    }

    /**
     * Serializes a QKey as a nested object; a null part is written as explicit null, which readQ's
     * optStr reads back as absent.
     */
    private fun qJson(q: QKey) = JsonObjectBuilder().putString("canonicalQuestionId", q.canonicalQuestionId)
        .putString("part", q.part).end()

    /**
     * Header fields go first in fixed order; each branch then only chains calls onto the same
     * builder w, which is mutated in place, so the final end() closes the object for every type.
     */
    fun encode(e: LearningEvent): String {
        val t = type(e) ?: throw IllegalArgumentException("EVENT_TYPE_UNKNOWN")
        val w = JsonObjectBuilder().putLong("v", VERSION.toLong()).putString("id", e.id).putString("t", t)
            .putLong("at", e.at).putString("day", e.day).putString("zone", e.zone)
        when (e) {
            is AnswerV2 -> {
                // Mirrors decode's exactly-one-response rule: skipped takes precedence over
                // selfMark, and choice is read only when neither is set, so it must then be
                // non-null.
                val response = when {
                    // A constant object, so it is written as a literal instead of through the
                    // builder.
                    e.skipped -> """{"skipped":true}"""
                    e.selfMark != null -> JsonObjectBuilder().putString("selfMark", e.selfMark.code).end()
                    else -> """{"choice":${JsonObjectBuilder().putString("label", e.choice!!.label)
                        .putString("optionTextHash", e.choice.optionTextHash).end()}}"""
                }
                // Every AnswerV2 field is written, optional ones as explicit nulls; decode's v()
                // treats those nulls the same as missing keys.
                w.putString("sessionId", e.sessionId).putString("mode", e.mode.code)
                    .putString("phase", e.phase.code).raw("q", qJson(e.q))
                    .putString("occurrenceId", e.occurrenceId).putString("keyOccurrenceId", e.keyOccurrenceId)
                    .putString("ring", e.ring).putString("cellId", e.cellId)
                    .putString("grading", gradingCode(e.grading)).raw("response", response)
                    .putString("outcome", e.outcome.code).putBoolean("partial", e.partial)
                    .putString("confidence", e.confidence?.code).putBoolean("assisted", e.assisted)
                    .strings("assists", e.assists).putString("keyHash", e.keyHash)
                    .putString("indexId", e.indexId).putString("releaseId", e.releaseId)
                    .putBoolean("reviewEntryFresh", e.reviewEntryFresh).putString("groupKey", e.groupKey)
                    .putLong("durationMs", e.durationMs).putString("examId", e.examId)
                    .putString("bossId", e.bossId).putString("rulesRef", e.rulesRef)
            }
            is AnswerShownEvent -> w.raw("q", qJson(e.q)).strings("parts", e.parts)
                .putString("occurrenceId", e.occurrenceId).putString("surface", e.surface)
                .putString("releaseId", e.releaseId)
            is ExampleShownV2 -> w.putString("sessionId", e.sessionId).putString("mode", e.mode.code)
                .raw("q", qJson(e.q)).putString("occurrenceId", e.occurrenceId)
            is PageEventV2 -> w.putString("bookId", e.bookId).putString("editionId", e.editionId)
                .putString("pageId", e.pageId).putLong("revision", e.revision.toLong()).putString("view", e.view)
                .putLong("openedAt", e.openedAt).putLong("dwellMs", e.dwellMs)
                .putLong("activeMs", e.activeMs).putString("releaseId", e.releaseId)
            is BossEventV2 -> w.putString("topicId", e.topicId)
                .putString("canonicalQuestionId", e.canonicalQuestionId)
                .putString("keyOccurrenceId", e.keyOccurrenceId).putBoolean("passed", e.passed)
                .putBoolean("practiceOnly", e.practiceOnly)
                .raw("parts", e.parts.joinToString(",", "[", "]") { p ->
                    JsonObjectBuilder().putString("part", p.part).putString("selfMark", p.selfMark?.code)
                        .putString("confidence", p.confidence?.code).end()
                })
            is ExamStartV2 -> w.putString("examId", e.examId).putString("format", e.format.code)
                .putString("blueprintId", e.blueprintId).putString("rulesRef", e.rulesRef)
                // Re-serialized through org.json rather than copied as the raw input text.
                .raw("filters", e.filtersJson?.let { JSONObject(it).toString() })
                .raw("items", e.items.joinToString(",", "[", "]") { item ->
                    JsonObjectBuilder().putString("canonicalQuestionId", item.q.canonicalQuestionId)
                        .putString("part", item.q.part).putString("occurrenceId", item.occurrenceId).end()
                })
                .putString("penalty", e.penalty)
                .putLong("minutes", e.minutes.toLong()).putBoolean("timer", e.timer)
                .putBoolean("practiceOnly", e.practiceOnly)
            is CqSelfMarkV2 -> w.putString("examId", e.examId)
                .putString("canonicalQuestionId", e.canonicalQuestionId).putString("part", e.part)
                .putString("selfMark", e.selfMark.code).putLong("marks", e.marks.toLong())
                .putLong("max", e.max.toLong())
            is ReportFiledEvent -> w.putString("reportId", e.reportId)
            else -> throw IllegalArgumentException("EVENT_TYPE_UNKNOWN")
        }
        // end appends the closing brace and returns the text; the builder is not used again after
        // this.
        return w.end()
    }

    /**
     * Any Grading other than AUTO encodes as "self"; decode maps "auto" back to AUTO and "self" to
     * SELF.
     */
    fun gradingCode(g: Grading): String = if (g == Grading.AUTO) "auto" else "self"

    // --- decode: strict; any violation makes fromJson return null. ---

    private class SkipLine(where: String) : Exception(where)

    private fun has(o: JSONObject, k: String) = o.has(k)
    /**
     * Treats an explicit JSON null like a missing key, so every opt helper accepts either form and
     * every req helper rejects both.
     */
    private fun v(o: JSONObject, k: String): Any? = if (o.has(k) && !o.isNull(k)) o.get(k) else null
    /**
     * Limits count Unicode code points, not UTF-16 units, so a character stored as a surrogate
     * pair counts as one.
     */
    private fun cpLen(s: String) = s.codePointCount(0, s.length)
    /**
     * Empty strings always fail; the default cap is 300 code points, for example "abc" passes and
     * "" does not.
     */
    private fun isStr(x: Any?, max: Int = 300) = x is String && cpLen(x) in 1..max

    /** Normalizes a strict integer in [min]..[max]. A Double or Float is accepted only when it is
     *  finite and integral (exact floor equality, never an epsilon); a Double beyond 2^53 − 1 is
     *  rejected. A BigDecimal must convert to a long exactly and a BigInteger must have fewer
     *  than 63 bits; anything else is rejected rather than rounded or saturated. */
    private fun intValue(x: Any?, min: Long = 0, max: Long = MAX_SAFE): Long? {
        // Each accepted numeric type is normalized to a Long here; every rejected case returns
        // null directly instead of yielding a value.
        val n = when (x) {
            is Int -> x.toLong()
            is Long -> x
            is Byte, is Short -> (x as Number).toLong()
            is Double -> {
                // NaN/Inf, fractional values and magnitudes beyond 2^53 − 1 are rejected,
                // never truncated.
                if (!x.isFinite() || x != kotlin.math.floor(x) || kotlin.math.abs(x) > MAX_SAFE.toDouble()) return null
                // After the finite, integral and magnitude checks the conversion is exact, e.g.
                // 42.0 becomes 42 while 42.5 already returned null.
                x.toLong()
            }
            is Float -> {
                // The float is compared with its own floor after widening to Double, so 3.0f
                // passes and 3.5f returns null.
                if (!x.isFinite() || x != kotlin.math.floor(x.toDouble()).toFloat()) return null
                x.toLong()
            }
            is BigDecimal -> try {
                x.longValueExact() // non-integral / out-of-long → null; bounds below
            } catch (e: ArithmeticException) {
                return null
            }
            is BigInteger -> if (x.bitLength() < 63) x.toLong() else return null
            else -> return null
        }
        // The range check runs after normalization, e.g. 3.0 with min 1 and max 1_000_000 yields
        // 3, while 0 with min 1 yields null.
        return if (n in min..max) n else null
    }

    /**
     * Only a JSON string passes; a number or boolean is rejected, not converted, and the SkipLine
     * message names the key.
     */
    private fun reqStr(o: JSONObject, k: String, max: Int = 300): String =
        (v(o, k)?.takeIf { isStr(it, max) } as? String) ?: throw SkipLine(k)

    /**
     * Absent or null gives null, but a present value must meet all of reqStr's rules, so an empty
     * string skips the line instead of counting as absent.
     */
    private fun optStr(o: JSONObject, k: String, max: Int = 300): String? =
        if (v(o, k) == null) null else reqStr(o, k, max)

    /**
     * Membership is exact and case-sensitive; a value whose case differs from every entry in
     * values, or a non-string value, skips the line.
     */
    private fun reqEnum(o: JSONObject, k: String, values: Set<String>): String =
        (v(o, k) as? String)?.takeIf { it in values } ?: throw SkipLine(k)

    private fun optEnum(o: JSONObject, k: String, values: Set<String>): String? =
        if (v(o, k) == null) null else reqEnum(o, k, values)

    /**
     * With the defaults 0..MAX_SAFE negative values are rejected unless a caller lowers min.
     */
    private fun reqInt(o: JSONObject, k: String, min: Long = 0, max: Long = MAX_SAFE): Long =
        intValue(v(o, k), min, max) ?: throw SkipLine(k)

    /**
     * Only a JSON boolean passes; the string "true" or the number 1 skips the line.
     */
    private fun reqBool(o: JSONObject, k: String): Boolean = v(o, k) as? Boolean ?: throw SkipLine(k)

    /**
     * Lets a field be omitted or null while still rejecting a present non-boolean value.
     */
    private fun optBool(o: JSONObject, k: String): Boolean? =
        if (v(o, k) == null) null else reqBool(o, k)

    /**
     * Reads the value as a string, rejecting other JSON types.
     */
    private fun reqMatch(o: JSONObject, k: String, re: Regex, max: Int = 300): String {
        val s = v(o, k) as? String ?: throw SkipLine(k)
        // The code-point length cap is checked before the regex, so an overlong value fails even
        // if it would match.
        if (cpLen(s) > max || re.matches(s) == false) throw SkipLine(k)
        return s
    }

    private fun optMatch(o: JSONObject, k: String, re: Regex, max: Int = 300): String? =
        if (v(o, k) == null) null else reqMatch(o, k, re, max)

    /**
     * Arrays, strings and nulls all fail; only a nested JSON object is returned.
     */
    private fun reqObj(o: JSONObject, k: String): JSONObject = v(o, k) as? JSONObject ?: throw SkipLine(k)

    /** String parts: [min]..8 items of 1..16 code points. */
    private fun readParts(o: JSONObject, k: String, min: Int): List<String> {
        // A missing key, an explicit null or a non-array value all skip the line.
        val a = v(o, k) as? JSONArray ?: throw SkipLine(k)
        // With min 1, an empty array fails, as does any array of 9 or more items.
        if (a.length() < min || a.length() > 8) throw SkipLine(k)
        return (0 until a.length()).map { i ->
            (a.opt(i)?.takeIf { isStr(it, 16) } as? String) ?: throw SkipLine("$k[$i]")
        }
    }

    /**
     * Entry point for decoding: SkipLine from any helper and JSONException from org.json accessors
     * both become null; other exceptions are not caught here.
     */
    fun fromJson(o: JSONObject): LearningEvent? = try {
        decode(o)
    } catch (e: SkipLine) {
        null
    } catch (e: JSONException) {
        null
    }

    /**
     * Reads the nested question key; part is optional and at most 16 code points.
     */
    private fun readQ(o: JSONObject, k: String = "q"): QKey {
        val q = reqObj(o, k)
        return QKey(reqStr(q, "canonicalQuestionId"), optStr(q, "part", 16))
    }

    /**
     * The header is read before any type-specific field, so a line with a valid type but a bad
     * header is skipped like any other violation.
     */
    private fun decode(o: JSONObject): LearningEvent? {
        val t = o.opt("t") as? String
        // A missing or non-string "t" also returns null here, before any SkipLine can be thrown.
        if (t == null || t !in TYPES) return null // unknown type: never reinterpreted
        val id = reqStr(o, "id")
        // Must be an integer in 0..MAX_SAFE, as every reqInt call with default bounds.
        val at = reqInt(o, "at")
        val day = reqMatch(o, "day", DAY)
        val zone = reqStr(o, "zone")
        return when (t) {
            "answer" -> {
                val sessionId = optStr(o, "sessionId")
                // reqEnum has already limited the string to an entry's code, so of() is given only
                // a code that one of the entries has.
                val mode = AnswerMode.of(reqEnum(o, "mode", AnswerMode.entries.map { m -> m.code }.toSet()))!!
                val phase = Phase.of(reqEnum(o, "phase", PHASES))!!
                val q = readQ(o)
                val occurrenceId = reqStr(o, "occurrenceId")
                val keyOccurrenceId = reqStr(o, "keyOccurrenceId")
                val ring = reqEnum(o, "ring", RINGS)
                val cellId = optStr(o, "cellId")
                // Only "auto" or "self" pass; the comparison then picks AUTO for "auto" and SELF
                // for the other.
                val grading = if (reqEnum(o, "grading", setOf("auto", "self")) == "auto") Grading.AUTO else Grading.SELF
                // EXACTLY ONE response, strictly shaped.
                val (choice, selfMark, skipped) = run {
                    val r = reqObj(o, "response")
                    // Counts keys present in the response, including null-valued ones, so
                    // {"choice":{…},"skipped":null} has two keys and skips the line.
                    val present = listOf("choice", "selfMark", "skipped").filter(r::has)
                    if (present.size != 1) throw SkipLine("response")
                    when (present[0]) {
                        "choice" -> {
                            val c = reqObj(r, "choice")
                            Triple(
                                ChoiceResponse(reqStr(c, "label", 16), reqMatch(c, "optionTextHash", OPTION_HASH)),
                                null, false,
                            )
                        }
                        "selfMark" -> Triple(
                            null, SelfMark.of(reqEnum(r, "selfMark", SelfMark.entries.map { m -> m.code }.toSet())), false,
                        )
                        else -> if (r.opt("skipped") == true) Triple(null, null, true) else throw SkipLine("response.skipped")
                    }
                }
                // Remaining fields are read in argument order; the first failing one ends
                // decoding, so later fields are never checked.
                AnswerV2(
                    id, at, day, zone,
                    sessionId = sessionId,
                    mode = mode,
                    phase = phase,
                    q = q,
                    occurrenceId = occurrenceId,
                    keyOccurrenceId = keyOccurrenceId,
                    ring = ring,
                    cellId = cellId,
                    grading = grading,
                    choice = choice,
                    selfMark = selfMark,
                    skipped = skipped,
                    outcome = Outcome.of(reqEnum(o, "outcome", OUTCOMES))!!,
                    partial = reqBool(o, "partial"),
                    confidence = optEnum(o, "confidence", setOf("sure", "guess"))?.let { Confidence.of(it) },
                    assisted = reqBool(o, "assisted"),
                    assists = (v(o, "assists") as? JSONArray).let { a ->
                        if (a == null || a.length() > 20) throw SkipLine("assists")
                        (0 until a.length()).map { i ->
                            (a.opt(i) as? String)?.takeIf { x -> x in ASSISTS } ?: throw SkipLine("assists")
                        }
                    },
                    keyHash = reqMatch(o, "keyHash", KEY_HASH),
                    indexId = reqMatch(o, "indexId", INDEX_ID),
                    releaseId = reqStr(o, "releaseId"),
                    reviewEntryFresh = optBool(o, "reviewEntryFresh"),
                    groupKey = optMatch(o, "groupKey", GROUP_KEY),
                    durationMs = reqInt(o, "durationMs"),
                    examId = optStr(o, "examId"),
                    bossId = optStr(o, "bossId"),
                    rulesRef = optMatch(o, "rulesRef", RULES_REF, 200),
                )
            }
            "answer-shown" -> AnswerShownEvent(
                id, at, day, zone, readQ(o),
                parts = if (v(o, "parts") != null) readParts(o, "parts", 1) else null,
                occurrenceId = reqStr(o, "occurrenceId"),
                surface = reqEnum(o, "surface", SURFACES),
                releaseId = reqStr(o, "releaseId"),
            )
            "example-shown" -> ExampleShownV2(
                id, at, day, zone,
                sessionId = reqStr(o, "sessionId"),
                mode = AnswerMode.of(reqEnum(o, "mode", AnswerMode.entries.map { m -> m.code }.toSet()))!!,
                q = readQ(o),
                occurrenceId = reqStr(o, "occurrenceId"),
            )
            "page" -> PageEventV2(
                id, at, day, zone,
                bookId = reqStr(o, "bookId"),
                editionId = reqStr(o, "editionId"),
                pageId = reqStr(o, "pageId"),
                revision = reqInt(o, "revision", 1, 1_000_000).toInt(),
                view = reqEnum(o, "view", setOf("text", "scan")),
                openedAt = reqInt(o, "openedAt"),
                dwellMs = reqInt(o, "dwellMs"),
                activeMs = reqInt(o, "activeMs"),
                releaseId = reqStr(o, "releaseId"),
            )
            "boss" -> BossEventV2(
                id, at, day, zone,
                topicId = reqStr(o, "topicId"),
                canonicalQuestionId = reqStr(o, "canonicalQuestionId"),
                keyOccurrenceId = reqStr(o, "keyOccurrenceId"),
                passed = reqBool(o, "passed"),
                practiceOnly = reqBool(o, "practiceOnly"),
                parts = (v(o, "parts") as? JSONArray).let { a ->
                    if (a == null || a.length() !in 1..8) throw SkipLine("parts")
                    (0 until a.length()).map { i ->
                        val p = a.opt(i) as? JSONObject ?: throw SkipLine("parts[]")
                        // Each boss part needs a part name of 1..16 code points; selfMark and
                        // confidence are optional but must be known codes when present.
                        BossPartV2(
                            reqStr(p, "part", 16),
                            optEnum(p, "selfMark", SelfMark.entries.map { m -> m.code }.toSet())?.let { SelfMark.of(it) },
                            optEnum(p, "confidence", setOf("sure", "guess"))?.let { Confidence.of(it) },
                        )
                    }
                },
            )
            "exam-start" -> ExamStartV2(
                id, at, day, zone,
                examId = reqStr(o, "examId"),
                format = ExamFormat.of(reqEnum(o, "format", setOf("mcq", "written", "cq")))!!,
                blueprintId = optStr(o, "blueprintId"),
                rulesRef = reqMatch(o, "rulesRef", RULES_REF, 200),
                filtersJson = (v(o, "filters")?.let { it as? JSONObject ?: throw SkipLine("filters") })?.toString(),
                items = (v(o, "items") as? JSONArray).let { a ->
                    if (a == null || a.length() > 500) throw SkipLine("items")
                    (0 until a.length()).map { i ->
                        val item = a.opt(i) as? JSONObject ?: throw SkipLine("items[]")
                        // Exam items carry the question key fields flat instead of nested under
                        // "q"; at most 500 items are accepted and an empty list passes.
                        ExamItemV2(
                            QKey(reqStr(item, "canonicalQuestionId"), optStr(item, "part", 16)),
                            reqStr(item, "occurrenceId"),
                        )
                    }
                },
                penalty = reqMatch(o, "penalty", PENALTY, 20),
                minutes = reqInt(o, "minutes", 0, 100_000).toInt(),
                timer = reqBool(o, "timer"),
                practiceOnly = reqBool(o, "practiceOnly"),
            )
            "cq-selfmark" -> {
                // The cq-selfmark fields are read into locals first so marks and max can be
                // compared before building the event.
                val examId = reqStr(o, "examId")
                val canonicalQuestionId = reqStr(o, "canonicalQuestionId")
                val part = reqStr(o, "part", 16)
                val selfMark = SelfMark.of(reqEnum(o, "selfMark", SelfMark.entries.map { m -> m.code }.toSet()))!!
                // Marks may be 0..1000 while max must be 1..1000, so a zero maximum is rejected.
                val marks = reqInt(o, "marks", 0, 1000).toInt()
                // Example: marks 7 with max 5 passes both range checks but fails the comparison
                // below.
                val max = reqInt(o, "max", 1, 1000).toInt()
                // Awarded marks may not exceed the maximum.
                if (marks > max) throw SkipLine("marks")
                // Reached only when every field has passed its check and marks is no greater than
                // max.
                CqSelfMarkV2(
                    id, at, day, zone,
                    examId = examId,
                    canonicalQuestionId = canonicalQuestionId,
                    part = part,
                    selfMark = selfMark,
                    marks = marks,
                    max = max,
                )
            }
            "report-filed" -> ReportFiledEvent(
                id, at, day, zone, reportId = reqMatch(o, "reportId", UUID_RE),
            )
            else -> null
        }
    }

    /** Manual JSON object builder: keys in insertion order, raw values inserted pre-serialized,
     *  null values written as explicit JSON nulls. */
    private class JsonObjectBuilder {
        /**
         * Starts with the opening brace; each put call appends one key-value pair.
         */
        val sb = StringBuilder("{")
        /**
         * Tracks whether a comma is needed before the next key.
         */
        private var first = true
        /**
         * Keys are quoted through JSONObject.quote, so special characters in a key are escaped.
         */
        private fun key(k: String) {
            if (!first) sb.append(','); first = false
            sb.append(JSONObject.quote(k)).append(':')
        }

        /**
         * A null value is written as JSON null rather than leaving the key out.
         */
        fun putString(k: String, value: String?) = apply {
            key(k); sb.append(value?.let(JSONObject::quote) ?: "null")
        }

        /**
         * Longs are appended as decimal digits with no range check.
         */
        fun putLong(k: String, value: Long): JsonObjectBuilder = apply { key(k); sb.append(value) }
        /**
         * A null Boolean writes JSON null.
         */
        fun putBoolean(k: String, value: Boolean?) = apply { key(k); sb.append(value?.toString() ?: "null") }
        /**
         * Appends json verbatim with no validation, so callers must pass text that is already
         * valid JSON.
         */
        fun raw(k: String, json: String?) = apply { key(k); sb.append(json ?: "null") }
        /**
         * Each element is quoted; a null list writes JSON null and an empty list writes [].
         */
        fun strings(k: String, value: List<String>?) = apply {
            key(k)
            sb.append(value?.joinToString(",", "[", "]") { JSONObject.quote(it) } ?: "null")
        }

        /**
         * Appends the closing brace; a second call would append another, so it is called once per
         * builder.
         */
        fun end(): String = sb.append('}').toString()
    }
}
