package com.ixdevia.student.spike.learn.engine

/** Everything the UI can be showing, as data. */
sealed interface SessionView {
    /**
     * lead, size and topicTitle default to empty strings, so an Intro can be built from kind,
     * title, body, cta and review alone.
     */
    data class Intro(
        val kind: IntroKind,
        val title: String,
        val body: String,
        val cta: String,
        val review: ReviewTag,
        val lead: String = "",
        val size: String = "",
        val topicTitle: String = "",
    ) : SessionView

    /**
     * As a data class, equality compares every field, including the full cardJson text, so two
     * views with identical content are equal.
     */
    data class Worked(val header: ItemHeader, val cardJson: String, val lastStep: Boolean, val cta: String) : SessionView

    data class Question(
        val header: ItemHeader, val cardJson: String, val input: InputUi,
        val hintsShown: Int, val hintsTotal: Int, val nextHintIsReveal: Boolean,
        val skipLabel: String, val skipProminent: Boolean, val askAllowed: Boolean,
    ) : SessionView

    /** Self-check of a card, shown in stages with the student's confidence. */
    data class SelfCheck(
        val header: ItemHeader,
        val cardJson: String,
        val stage: SelfCheckStage,
        val confidence: Confidence?,
        val guide: String,
        val levelName: String?,
        val hintsShown: Int,
        val hintsTotal: Int,
        val askAllowed: Boolean,
        val bossPart: Int?,
        val bossParts: Int?,
    ) : SessionView

    /** Points the student at a section of the book to read. */
    data class ReadBlock(
        val topicId: String,
        val chapterId: String,
        val anchor: String,
        val sectionTitle: String,
        val pageRange: String,
        val minutes: Int,
    ) : SessionView

    data class Feedback(
        val header: ItemHeader,
        val cardJson: String,
        val tone: FeedbackTone,
        val actions: List<FeedbackAction>,
        val milestones: List<Milestone>,
        val celebrate: Boolean,
        val board: BoardSnapshot?,
        val hit: CellHit? = null,
    ) : SessionView

    data class BossResult(
        val passed: Boolean, val allCorrect: Boolean, val parts: List<BossPartUi>,
        val xp: Int, val sealable: Boolean, val message: String,
    ) : SessionView

    /**
     * Fields after board default to zero, false or empty, so a summary built without them cannot
     * be told apart from one whose counts really are zero.
     */
    data class Summary(
        val title: String,
        val rows: List<SummaryRow>,
        val praise: String?,
        val board: BoardSnapshot?,
        /** Progress line to show, or null when there is none. */
        val progressLine: String? = null,
        val lateNight: Boolean = false,
        val sleepSuggested: Boolean = false,
        /** How many rechecks were scheduled for tomorrow. */
        val recheckTomorrow: Int = 0,
        val xp: Int = 0,
        val right: Int = 0,
        val answered: Int = 0,
        val recheckCells: List<String> = emptyList(),
    ) : SessionView

    /** The pack for this session is not available. */
    data object PackMissing : SessionView
}
