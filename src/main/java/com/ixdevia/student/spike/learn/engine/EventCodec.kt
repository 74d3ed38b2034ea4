/*
 * Converts learning events to and from one-line JSON objects tagged with a version "v" and a type
 * "t". When encoding, EventCodecV2.isV2 is checked first, and matching events are handed over
 * whole; every other event gets the base fields id, at, day and zone, plus fields specific to its
 * class. When decoding, decode parses the text and fromJson routes on "v": 2 goes to EventCodecV2,
 * 1 is read here by "t", and any other value gives null. Nested step, exam-item and score records
 * each have a writer and a matching reader, and optional values are written as JSON null so they
 * read back as Kotlin null.
 */
package com.ixdevia.student.spike.learn.engine

import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON line codec. Dispatches V2-shaped events to [EventCodecV2]; everything else stays
 * v1.
 */
object EventCodec {

    /**
     * Every object that toJson builds itself carries this as "v", and fromJson rejects any non-v2
     * object whose "v" differs from it.
     */
    const val VERSION = 1

    /**
     * These tags must match the strings fromJson switches on, or events will not round-trip. The
     * v2-only classes take their tag from EventCodecV2.type, and the !! throws
     * NullPointerException if that returns null. Because this is an expression-bodied when with no
     * else, a new event subclass will not compile until it gets a branch here.
     */
    fun type(e: LearningEvent): String = when (e) {
        is AnswerEvent -> "answer"
        is ExampleShownEvent -> "example-shown"
        is SelfExplainEvent -> "selfexplain"
        is PageEvent -> "page"
        is CoverageEvent -> "coverage"
        is MissionEvent -> "mission"
        is BossEvent -> "boss"
        is ExamStartEvent -> "exam-start"
        is ExamEndEvent -> "exam-end"
        is CqModelShownEvent -> "cq-model-shown"
        is CqSelfMarkEvent -> "cq-selfmark"
        is SessionEvent -> "session"
        is RestDayEvent -> "rest-day"
        is NudgeEvent -> "nudge"
        is LegacyClearedEvent -> "legacy-cleared"
        // events only v2 knows how to write
        is AnswerV2, is AnswerShownEvent, is ExampleShownV2, is PageEventV2, is BossEventV2,
        is ExamStartV2, is CqSelfMarkV2, is ReportFiledEvent -> EventCodecV2.type(e)!!
    }

    /**
     * v2 events are encoded directly by EventCodecV2; the rest go through toJson, whose compact
     * toString output keeps one event per line.
     */
    fun encode(e: LearningEvent): String =
        if (EventCodecV2.isV2(e)) EventCodecV2.encode(e) else toJson(e).toString()

    fun toJson(e: LearningEvent): JSONObject {
        // The v2 string is re-parsed so that callers asking for a JSONObject get the v2 shape
        // rather than the v1 base fields; the price is one extra serialize-and-parse pass.
        if (EventCodecV2.isV2(e)) return JSONObject(EventCodecV2.encode(e))
        // fromJson reads these four base fields with getString and getLong, so all of them must
        // always be written.
        val o = JSONObject()
            .put("v", VERSION).put("id", e.id).put("t", type(e))
            .put("at", e.at).put("day", e.day).put("zone", e.zone)
        // Each branch chains put calls on the same object, so its return value is not needed.
        // Nullable strings go through jsonOrNull because org.json drops a key whose value is null;
        // writing JSON null keeps the key present and explicit. A stored response or request
        // string that is not valid JSON is swapped for an empty object by runCatching, so it is
        // lost silently and decodes as "{}".
        when (e) {
            is AnswerEvent -> o.put("sessionId", e.sessionId.jsonOrNull())
                .put("mode", e.mode.code).put("phase", e.phase.code)
                .put("releaseId", e.releaseId).put("packVersion", e.packVersion)
                .put("topicId", e.topicId).put("patternId", e.patternId).put("patternVersion", e.patternVersion)
                .put("itemId", e.itemId.jsonOrNull()).put("templateId", e.templateId.jsonOrNull())
                .put("seed", e.seed ?: JSONObject.NULL).put("cqId", e.cqId.jsonOrNull())
                .put("part", e.part.jsonOrNull()).put("fingerprint", e.fingerprint)
                .put("format", e.format.code)
                .put("response", runCatching { JSONObject(e.response) }.getOrDefault(JSONObject()))
                .put("outcome", e.outcome.code).put("trapId", e.trapId.jsonOrNull())
                .put("confidence", e.confidence?.code.jsonOrNull()).put("assisted", e.assisted)
                .put("assists", JSONArray(e.assists))
                .put("stepUsed", e.stepUsed).put("firstWrongStep", e.firstWrongStep ?: JSONObject.NULL)
                .put("steps", e.steps?.let { steps -> JSONArray().also { a -> steps.forEach { a.put(stepJson(it)) } } } ?: JSONObject.NULL)
                .put("followThrough", e.followThrough).put("carried", e.carried)
                .put("durationMs", e.durationMs)
                .put("examId", e.examId.jsonOrNull()).put("bossId", e.bossId.jsonOrNull())
                .put("duelId", e.duelId.jsonOrNull())
            is ExampleShownEvent -> o.put("sessionId", e.sessionId).put("mode", e.mode.code)
                .put("workedExampleId", e.workedExampleId).put("patternId", e.patternId)
                .put("fingerprint", e.fingerprint)
            is SelfExplainEvent -> o.put("sessionId", e.sessionId).put("menuId", e.menuId)
                .put("choice", e.choice).put("correct", e.correct)
            is PageEvent -> o.put("releaseId", e.releaseId).put("chapterId", e.chapterId)
                .put("pageId", e.pageId).put("openedAt", e.openedAt).put("dwellMs", e.dwellMs)
                .put("activeMs", e.activeMs)
            is CoverageEvent -> o.put("topicId", e.topicId).put("covered", e.covered)
            is MissionEvent -> o.put("topicId", e.topicId).put("milestone", e.milestone)
                .put("sessionId", e.sessionId.jsonOrNull())
            is BossEvent -> o.put("topicId", e.topicId).put("bossId", e.bossId).put("seed", e.seed)
                .put("passed", e.passed).put("allCorrect", e.allCorrect)
                .put("parts", JSONArray().also { a -> e.parts.forEach { a.put(JSONObject().put("patternId", it.patternId).put("outcome", it.outcome.code).put("confidence", it.confidence?.code.jsonOrNull()).put("followThrough", it.followThrough)) } })
                .put("duelId", e.duelId.jsonOrNull())
            is ExamStartEvent -> o.put("examId", e.examId).put("format", e.format.code)
                .put("config", JSONObject().put("topics", JSONArray(e.topics)).put("count", e.count)
                    .put("minutes", e.minutes).put("penalty", e.penalty).put("timer", e.timer))
                .put("items", JSONArray().also { a -> e.items.forEach { a.put(itemRefJson(it)) } })
                .put("practiceOnly", e.practiceOnly)
            is ExamEndEvent -> o.put("examId", e.examId).put("reason", e.reason)
                .put("score", e.score?.let(::scoreJson) ?: JSONObject.NULL)
            is CqModelShownEvent -> o.put("examId", e.examId).put("cqId", e.cqId)
                .put("seed", e.seed).put("fingerprint", e.fingerprint)
            is CqSelfMarkEvent -> o.put("examId", e.examId).put("cqId", e.cqId)
                .put("seed", e.seed).put("part", e.part).put("patternId", e.patternId)
                .put("points", JSONArray(e.points)).put("marks", e.marks).put("max", e.max)
                .put("typed", e.typed)
            is SessionEvent -> o.put("sessionId", e.sessionId).put("slot", e.slot.code)
                .put("kind", e.kind).put("request", runCatching { JSONObject(e.request) }.getOrDefault(JSONObject()))
                .put("activeMs", if (e.activeMs != null) e.activeMs else JSONObject.NULL)
            is RestDayEvent -> o.put("restDay", e.restDay)
            is NudgeEvent -> o.put("kind", e.kind).put("action", e.action).put("key", e.key)
            is LegacyClearedEvent -> { /* base fields only */ }
            is AnswerV2, is AnswerShownEvent, is ExampleShownV2, is PageEventV2, is BossEventV2,
            is ExamStartV2, is CqSelfMarkV2, is ReportFiledEvent -> { /* a v2 event never reaches the v1 serializer */ }
        }
        return o
    }

    /**
     * Trimming and the leading "{" check make blank or non-object lines return null without
     * reaching the parser; for example, "  " trims to "" and returns null. Every exception is
     * caught, including JSONException from bad syntax or a missing required field and
     * NullPointerException from a !! on an enum code, so a single bad line gives null instead of
     * stopping the reader.
     */
    fun decode(line: String): LearningEvent? {
        val s = line.trim()
        if (!s.startsWith("{")) return null
        return try {
            fromJson(JSONObject(s))
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Unlike decode, this throws when a required field is missing or malformed; only decode turns
     * those failures into null.
     */
    fun fromJson(o: JSONObject): LearningEvent? {
        // Dispatch on the version field.
        if ((o.opt("v") as? Number)?.toDouble() == 2.0) return EventCodecV2.fromJson(o)
        // A missing "v" reads as -1, so {"t":"page"} and {"v":3} both return null, the same as an
        // unknown type.
        if (o.optInt("v", -1) != VERSION) return null
        // These base fields are read the same way for every type, and a missing one throws
        // JSONException to the caller.
        val id = o.getString("id"); val at = o.getLong("at"); val day = o.getString("day")
        val zone = o.getString("zone")
        // optString gives "" when "t" is absent, which falls through to the else branch. Inside
        // the branches, required values use the get* calls, and optBoolean and optLong default to
        // false and 0. Mode.of, Phase.of and the other enum lookups are asserted with !!, so a
        // null result from one of them throws.
        return when (o.optString("t")) {
            "answer" -> AnswerEvent(
                id, at, day, zone,
                sessionId = s(o, "sessionId"), mode = Mode.of(o.getString("mode"))!!,
                phase = Phase.of(o.getString("phase"))!!,
                releaseId = o.getString("releaseId"), packVersion = o.getInt("packVersion"),
                topicId = o.getString("topicId"), patternId = o.getString("patternId"),
                patternVersion = o.getInt("patternVersion"), itemId = s(o, "itemId"),
                templateId = s(o, "templateId"), seed = o.longOrNull("seed"),
                cqId = s(o, "cqId"), part = s(o, "part"),
                fingerprint = o.getString("fingerprint"),
                format = Format.of(o.getString("format"))!!,
                response = o.optJSONObject("response")?.toString() ?: "{}",
                outcome = Outcome.of(o.getString("outcome"))!!,
                trapId = s(o, "trapId"), confidence = Confidence.of(s(o, "confidence")),
                assisted = o.getBoolean("assisted"), assists = o.optJSONArray("assists").strings(),
                stepUsed = o.optBoolean("stepUsed"), firstWrongStep = o.intOrNull("firstWrongStep"),
                steps = o.optJSONArray("steps")?.let { a -> (0 until a.length()).map { stepFrom(a.getJSONObject(it)) } },
                followThrough = o.optBoolean("followThrough"), carried = o.optBoolean("carried"),
                durationMs = o.optLong("durationMs"),
                examId = s(o, "examId"), bossId = s(o, "bossId"),
                duelId = s(o, "duelId"),
            )
            "example-shown" -> ExampleShownEvent(
                id, at, day, zone, sessionId = o.getString("sessionId"),
                mode = Mode.of(o.getString("mode"))!!, workedExampleId = o.getString("workedExampleId"),
                patternId = o.getString("patternId"), fingerprint = o.getString("fingerprint"))
            "selfexplain" -> SelfExplainEvent(
                id, at, day, zone, sessionId = o.getString("sessionId"),
                menuId = o.getString("menuId"), choice = o.getString("choice"),
                correct = o.getBoolean("correct"))
            "page" -> PageEvent(
                id, at, day, zone, releaseId = o.getString("releaseId"),
                chapterId = o.getString("chapterId"), pageId = o.getString("pageId"),
                openedAt = o.getLong("openedAt"), dwellMs = o.getLong("dwellMs"),
                activeMs = o.getLong("activeMs"))
            "coverage" -> CoverageEvent(id, at, day, zone, topicId = o.getString("topicId"), covered = o.getBoolean("covered"))
            "mission" -> MissionEvent(id, at, day, zone, topicId = o.getString("topicId"), milestone = o.getString("milestone"), sessionId = s(o, "sessionId"))
            "boss" -> BossEvent(
                id, at, day, zone, topicId = o.getString("topicId"), bossId = o.getString("bossId"),
                seed = o.getLong("seed"), passed = o.getBoolean("passed"), allCorrect = o.getBoolean("allCorrect"),
                parts = o.getJSONArray("parts").let { a -> (0 until a.length()).map { i -> a.getJSONObject(i).let { p -> BossPartRecord(p.getString("patternId"), Outcome.of(p.getString("outcome"))!!, Confidence.of(s(p, "confidence")), p.optBoolean("followThrough")) } } },
                duelId = s(o, "duelId"))
            "exam-start" -> ExamStartEvent(
                id, at, day, zone, examId = o.getString("examId"), format = ExamFormat.of(o.getString("format"))!!,
                topics = o.getJSONObject("config").let { it.optJSONArray("topics").strings() },
                count = o.getJSONObject("config").getInt("count"),
                minutes = o.getJSONObject("config").getInt("minutes"),
                penalty = o.getJSONObject("config").getDouble("penalty"),
                timer = o.getJSONObject("config").getBoolean("timer"),
                items = o.getJSONArray("items").let { a -> (0 until a.length()).map { i -> itemRefFrom(a.getJSONObject(i)) } },
                practiceOnly = o.optBoolean("practiceOnly"))
            "exam-end" -> ExamEndEvent(
                id, at, day, zone, examId = o.getString("examId"), reason = o.getString("reason"),
                score = o.optJSONObject("score")?.let(::scoreFrom))
            "cq-model-shown" -> CqModelShownEvent(
                id, at, day, zone, examId = o.getString("examId"), cqId = o.getString("cqId"),
                seed = o.getLong("seed"), fingerprint = o.getString("fingerprint"))
            "cq-selfmark" -> CqSelfMarkEvent(
                id, at, day, zone, examId = o.getString("examId"), cqId = o.getString("cqId"),
                seed = o.getLong("seed"), part = o.getString("part"),
                patternId = o.getString("patternId"), points = o.optJSONArray("points").strings(),
                marks = o.getInt("marks"), max = o.getInt("max"), typed = o.optBoolean("typed"))
            "session" -> SessionEvent(
                id, at, day, zone, sessionId = o.getString("sessionId"),
                slot = SessionSlot.of(o.getString("slot"))!!, kind = o.getString("kind"),
                request = o.optJSONObject("request")?.toString() ?: "{}",
                activeMs = o.longOrNull("activeMs"))
            "rest-day" -> RestDayEvent(id, at, day, zone, restDay = o.getString("restDay"))
            "nudge" -> NudgeEvent(id, at, day, zone, kind = o.getString("kind"), action = o.getString("action"), key = o.getString("key"))
            "legacy-cleared" -> LegacyClearedEvent(id, at, day, zone)
            else -> null // unknown type
        }
    }

    /**
     * This is the writer half of stepFrom; trapId is kept as JSON null when absent.
     */
    private fun stepJson(s: StepRecord): JSONObject =
        JSONObject().put("stepId", s.stepId).put("outcome", s.outcome.code)
            .put("trapId", s.trapId.jsonOrNull()).put("assisted", s.assisted)
            .put("followThrough", s.followThrough)

    /**
     * If assisted or followThrough is missing, it reads as false, while stepId and outcome are
     * required.
     */
    private fun stepFrom(o: JSONObject): StepRecord = StepRecord(
        stepId = o.getString("stepId"), outcome = Outcome.of(o.getString("outcome"))!!,
        trapId = s(o, "trapId"), assisted = o.optBoolean("assisted"),
        followThrough = o.optBoolean("followThrough"),
    )

    /**
     * This writes the same keys that itemRefFrom reads; a null seed becomes JSON null so
     * longOrNull can restore it as null.
     */
    fun itemRefJson(r: ExamItemRef): JSONObject = JSONObject()
        .put("patternId", r.patternId).put("topicId", r.topicId)
        .put("format", r.format.code).put("itemId", r.itemId.jsonOrNull())
        .put("templateId", r.templateId.jsonOrNull()).put("seed", r.seed ?: JSONObject.NULL)
        .put("cqId", r.cqId.jsonOrNull()).put("fingerprint", r.fingerprint)

    /**
     * This is the reader for itemRefJson, and an unknown format code fails the !!.
     */
    fun itemRefFrom(o: JSONObject): ExamItemRef = ExamItemRef(
        patternId = o.getString("patternId"), topicId = o.getString("topicId"),
        format = Format.of(o.getString("format"))!!, itemId = s(o, "itemId"),
        templateId = s(o, "templateId"), seed = o.longOrNull("seed"),
        cqId = s(o, "cqId"), fingerprint = o.getString("fingerprint"))

    /**
     * selfMarked is nullable and is written as JSON null when absent, to match intOrNull in
     * scoreFrom.
     */
    fun scoreJson(s: ExamScore): JSONObject = JSONObject()
        .put("format", s.format.code).put("raw", s.raw).put("max", s.max)
        .put("correct", s.correct).put("incorrect", s.incorrect).put("skipped", s.skipped)
        .put("stepsCorrect", s.stepsCorrect).put("stepsFollowThrough", s.stepsFollowThrough)
        .put("selfMarked", s.selfMarked ?: JSONObject.NULL).put("practiceOnly", s.practiceOnly)

    /**
     * raw and max are read as doubles and the counts as ints, and practiceOnly defaults to false
     * when missing.
     */
    fun scoreFrom(o: JSONObject): ExamScore = ExamScore(
        format = ExamFormat.of(o.getString("format"))!!, raw = o.getDouble("raw"),
        max = o.getDouble("max"), correct = o.getInt("correct"),
        incorrect = o.getInt("incorrect"), skipped = o.getInt("skipped"),
        stepsCorrect = o.getInt("stepsCorrect"), stepsFollowThrough = o.getInt("stepsFollowThrough"),
        selfMarked = o.intOrNull("selfMarked"), practiceOnly = o.optBoolean("practiceOnly"))

    // Optional fields: absent or JSON null map to null.
    private fun String?.jsonOrNull(): Any = this ?: JSONObject.NULL
    /**
     * The value is read with get(k).toString(), so a non-string value comes back as its text; for
     * example, "part": 2 gives "2". Both an absent key and JSON null give null.
     */
    internal fun s(o: JSONObject, k: String): String? = if (o.has(k) && !o.isNull(k)) o.get(k).toString() else null
    /**
     * The has and isNull guards are needed because getLong would throw on an absent key or JSON
     * null; either case returns null here.
     */
    private fun JSONObject.longOrNull(k: String) = if (has(k) && !isNull(k)) getLong(k) else null
    /**
     * This is the int counterpart of longOrNull and is used for firstWrongStep and selfMarked,
     * where a missing value means none.
     */
    private fun JSONObject.intOrNull(k: String) = if (has(k) && !isNull(k)) getInt(k) else null
    /**
     * A missing array (null from optJSONArray) gives an empty list, so fields such as assists,
     * topics and points never decode as null.
     */
    private fun JSONArray?.strings(): List<String> = if (this == null) emptyList()
        else (0 until length()).map { getString(it) }
}
