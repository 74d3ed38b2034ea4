package com.ixdevia.student.spike.learn.engine

// --- Outputs ----------------------------------------------------------------

/** What the current screen must show. */
sealed interface SessionView {
    /**
     * checkCell is defaulted but progress follows it, so a call that omits checkCell must pass
     * progress by name.
     */
    data class Mcq(
        val subPhase: SubPhase,
        val item: BankItem,
        val mode: AnswerMode,
        val totalItems: Int,
        val showTrap: Boolean,
        /** Four-wrong path active: the MCQ is locked; a read + free answer is required. */
        val rereadRequired: Boolean,
        val checkCell: VerifyCell? = null,
        val progress: Progress,
    ) : SessionView

    data class Scr(val subPhase: SubPhase, val progress: Progress) : SessionView

    /** Encode-and-link: full-length free-recall explanation, no mode toggle. */
    data class Linking(val item: BankItem, val progress: Progress) : SessionView

    /** The strategy screen: only its two honest options, no ranked affordance. */
    data class Strategy(val item: BankItem, val progress: Progress) : SessionView

    data class Stretch(val progress: Progress) : SessionView

    /** Topic-level gate, Transfer-style shape: fixed batch, free answer + self-mark. */
    data class MockGate(
        val vignette: GeneratedVignette,
        val index: Int,
        val total: Int,
        val progress: Progress,
    ) : SessionView

    data class Mock(val result: GateResult, val conversion: Double, val progress: Progress) :
        SessionView

    /**
     * The only view without a Progress, so it never carries an itemIndex/total label.
     */
    data class Summary(val items: Int, val earnedXp: Int, val milestones: List<MilestoneEvent>) : SessionView
}

/** Always `itemIndex/total`: "3/5 — Reason", never a bare phase name. */
data class Progress(val itemIndex: Int, val total: Int, val phaseName: String) {
    /**
     * Neither number is clamped, so an itemIndex above total renders as given, e.g. 6/5.
     */
    val label: String get() = "$itemIndex/$total — $phaseName"
}
