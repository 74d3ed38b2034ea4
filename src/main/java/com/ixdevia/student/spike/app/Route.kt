package com.ixdevia.student.spike.app

import com.ixdevia.student.spike.ask.VideoAsk
import java.net.URLDecoder
import java.net.URLEncoder

// The app's navigation model. Every screen is a plain value; the companion
// turns a route into a `|`-separated text form and back.
sealed interface Route {
    // --- Main tabs ---
    data class Tab(val tab: MainTab) : Route
    data class Chapter(val chapterKey: String) : Route

    data class TopicBoard(
        val topicId: String,
        val patternId: String? = null,
    ) : Route

    // --- Session loop ---
    data class Session(val requestJson: String) : Route
    data class SealCeremony(val topicId: String) : Route

    // --- Exams ---
    //
    // [source], [filtersJson] and [examPaperId] are optional; when all three
    // are absent the codec writes the single-element form — see [encode].
    data class ExamSetup(
        val format: String,
        val source: String? = null,
        val filtersJson: String? = null,
        val examPaperId: String? = null,
    ) : Route
    data class ExamRun(val examId: String) : Route
    data class ExamResult(val examId: String) : Route

    data object Calibration : Route

    data object Readiness : Route

    // Question bank; [presetJson] is an optional preset given as JSON.
    data class QuestionBank(val presetJson: String? = null) : Route

    // --- Content library (book reader) ---
    //
    // Every field is optional. [returnTo] and [topicId] only ride the six- and
    // seven-field wire forms, [video] only the seven-field one; see [encode].
    data class BookReader(
        val lineRef: String? = null,
        val bookId: String? = null,
        val editionId: String? = null,
        val view: String? = null,
        val returnTo: String? = null,
        val topicId: String? = null,
        val video: VideoAsk? = null,
    ) : Route

    // The all-books list for a topic; [subtopicId] is optional.
    data class AllBooks(val topicId: String, val subtopicId: String? = null) : Route

    data class ResourceLibrary(val chapterKey: String) : Route

    data object ResourceDownloads : Route

    data class BookPaper(val paperId: String) : Route

    // Routes shown over the tabs rather than inside one.
    fun isOverlay(): Boolean = when (this) {
        is Onboarding, is Session, is ExamRun, is SealCeremony,
        is BookReader -> true
        else -> false
    }

    // Reachable from every tab.
    fun isGlobal(): Boolean = when (this) {
        is Settings, Wellbeing, ResourceDownloads -> true
        else -> false
    }

    // --- First-run onboarding: four steps (0..3) ---
    data class Onboarding(val step: Int) : Route

    // --- Settings & wellbeing (global) ---
    data object Settings : Route
    data object Wellbeing : Route

    companion object {
        // --- Deep links ------------------------------------------------
        //
        // A text codec: the route KIND leads, every argument follows,
        // `|`-separated and URL-encoded. Fail-closed: decode ONLY constructs
        // a route whose every check holds — otherwise null.
        fun encode(route: Route): String = when (route) {
            is Onboarding -> "Onboarding|${route.step}"
            is Tab -> "Tab|${route.tab.name}"
            is Chapter -> "Chapter|${route.chapterKey.enc()}"
            is TopicBoard -> "TopicBoard|${route.topicId.enc()}" + (route.patternId?.let { "|${it.enc()}" } ?: "")
            is Session -> "Session|${route.requestJson.enc()}"
            is SealCeremony -> "SealCeremony|${route.topicId.enc()}"
            is ExamSetup ->
                if (route.source == null && route.filtersJson == null && route.examPaperId == null) {
                    "ExamSetup|${route.format.enc()}" // single-element form when no optional field is set
                } else {
                    "ExamSetup|${route.format.enc()}|${route.source.encN()}|${route.filtersJson.encN()}|${route.examPaperId.encN()}"
                }
            is ExamRun -> "ExamRun|${route.examId.enc()}"
            is ExamResult -> "ExamResult|${route.examId.enc()}"
            // Argument-free kinds decode only from their bare name; "Calibration|x" gives null.
            Calibration -> "Calibration"
            Readiness -> "Readiness"
            Settings -> "Settings"
            Wellbeing -> "Wellbeing"
            is QuestionBank -> route.presetJson?.let { "QuestionBank|${it.enc()}" } ?: "QuestionBank"
            is AllBooks ->
                "AllBooks|${route.topicId.enc()}" + (route.subtopicId?.let { "|${it.enc()}" } ?: "")
            is BookReader ->
                // Seven fields when a video ask is carried, six when a return
                // target is set, else three, or four with a view.
                when {
                    // A video outranks returnTo, which outranks view, so a carried video always
                    // takes the seven-field form even with returnTo absent. Its JSON uses enc
                    // rather than encN because the video is non-null here.
                    route.video != null -> "BookReader|${route.lineRef.encN()}|${route.bookId.encN()}|" +
                        "${route.editionId.encN()}|${route.view.encN()}|${route.returnTo.encN()}|" +
                        "${route.topicId.encN()}|${route.video.messageJson().enc()}"
                    route.returnTo != null -> "BookReader|${route.lineRef.encN()}|${route.bookId.encN()}|" +
                        "${route.editionId.encN()}|${route.view.encN()}|${route.returnTo.enc()}|${route.topicId.encN()}"
                    // Below this branch topicId is not written, so it decodes back as null.
                    // Example: BookReader(bookId = "b1") encodes as "BookReader|~|b1|~", three
                    // args.
                    route.view != null -> "BookReader|${route.lineRef.encN()}|${route.bookId.encN()}" +
                        "|${route.editionId.encN()}|${route.view.enc()}"
                    else -> "BookReader|${route.lineRef.encN()}|${route.bookId.encN()}|${route.editionId.encN()}"
                }
            is ResourceLibrary -> "ResourceLibrary|${route.chapterKey.enc()}"
            ResourceDownloads -> "ResourceDownloads"
            is BookPaper -> "BookPaper|${route.paperId.enc()}"
        }

        /** Fail-closed: null for anything unknown, malformed, or impossible. */
        fun decode(text: String): Route? = runCatching {
            // URLEncoder writes '|' as %7C, so every raw '|' left in the text is a separator and
            // the split is exact. Empty text yields [""], which reaches the else branch and
            // decodes to null.
            val parts = text.split(SEP)
            val head = parts[0]
            val args = parts.drop(1)
            when (head) {
                "Onboarding" -> Onboarding(args.single().toInt().also { require(it in 0..3) })
                "Tab" -> Tab(MainTab.named(args.single())!!)
                "BoardHelp" -> null
                "Chapter" -> Chapter(args.one())
                "TopicBoard" -> {
                    require(args.size in 1..2)
                    // The second field is written only when patternId is non-null, so a missing
                    // field means null.
                    TopicBoard(args[0].raw(), args.getOrNull(1)?.let { it.raw() })
                }
                "Session" -> Session(args.one())
                "SealCeremony" -> SealCeremony(args.one())
                "ExamSetup" -> when (args.size) {
                    // The bare form always decodes with source, filters and paper id null; encode
                    // writes it only in that case.
                    1 -> ExamSetup(format = args.one()) // single-element form
                    4 -> {
                        val source = rawOf(args[1])
                        // Checked before construction, so no ExamSetup with an unlisted source is
                        // ever built.
                        if (source != null) require(source in EXAM_SOURCES) // impossible source never constructs
                        ExamSetup(
                            format = args[0].raw(),
                            source = source,
                            filtersJson = rawOf(args[2]),
                            examPaperId = rawOf(args[3]),
                        )
                    }
                    else -> null
                }
                "ExamRun" -> ExamRun(args.one())
                "ExamResult" -> ExamResult(args.one())
                "Calibration" -> { require(args.isEmpty()); Calibration }
                "Readiness" -> { require(args.isEmpty()); Readiness }
                "Settings" -> { require(args.size <= 1); Settings }
                "Wellbeing" -> { require(args.isEmpty()); Wellbeing }
                "QuestionBank" -> QuestionBank(args.singleOrNull()?.let { it.raw() })
                    .also { require(args.size <= 1) }
                "AllBooks" -> {
                    require(args.size in 1..2) // topic, optional subtopic
                    // As with TopicBoard, a missing second field means no subtopic.
                    AllBooks(args[0].raw(), args.getOrNull(1)?.let { it.raw() })
                }
                "BookReader" -> when {
                    args.size in 3..4 -> BookReader(lineRef = rawOf(args[0]), bookId = rawOf(args[1]),
                        editionId = rawOf(args[2]),
                        view = args.getOrNull(3)?.raw()?.also { require(it in BOOK_VIEWS) })
                    // Five args, or more than seven, reach the error branch, which runCatching
                    // turns into null.
                    args.size == 6 || args.size == 7 -> {
                        val view = rawOf(args[3])
                        if (view != null) require(view in BOOK_VIEWS) // impossible view never constructs
                        // The six-field form always carries a return target;
                        // the seven-field form may leave it absent.
                        val returnTo = if (args.size == 7) rawOf(args[4]) else args[4].raw()
                        if (returnTo != null) require(returnTo in BOOK_RETURNS) // unknown target never constructs
                        val video = if (args.size == 7) {
                            // A video that VideoAsk.parse rejects throws here, so the whole link
                            // decodes to null rather than to a reader without the video.
                            requireNotNull(VideoAsk.parse(args[6].raw()))
                        } else {
                            null
                        }
                        BookReader(lineRef = rawOf(args[0]), bookId = rawOf(args[1]), editionId = rawOf(args[2]),
                            view = view, returnTo = returnTo, topicId = rawOf(args[5]), video = video)
                    }
                    else -> error("BookReader arity")
                }
                "ResourceLibrary" -> ResourceLibrary(chapterKey = args.one().also { require(it.isNotBlank()) })
                "ResourceDownloads" -> { require(args.isEmpty()); ResourceDownloads }
                "BookPaper" -> BookPaper(paperId = args.one().also { require(it.isNotBlank()) })
                else -> { require(args.isEmpty()); null }
            }
        }.getOrNull()

        // Exactly one URL-encoded argument, for the kinds that carry one.
        private fun List<String>.one(): String = single().raw()

        // "~" marks an absent optional field; URL-encoding cannot emit a lone
        // "~", so the sentinel stays unambiguous.
        private fun String?.encN(): String = this?.enc() ?: NULL

        /**
         * Only the exact sentinel maps to null; an encoded "%7E" decodes to a real "~" value.
         */
        private fun rawOf(s: String): String? = if (s == NULL) null else s.raw()

        /**
         * Spaces become '+' and decode back to spaces, so text round-trips. A malformed '%'
         * sequence makes raw() throw, and decode then returns null.
         */
        private fun String.enc(): String = URLEncoder.encode(this, "UTF-8")
        private fun String.raw(): String = URLDecoder.decode(this, "UTF-8")
        private const val SEP = '|'
        private const val NULL = "~"
    }
}
