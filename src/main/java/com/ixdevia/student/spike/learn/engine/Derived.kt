package com.ixdevia.student.spike.learn.engine

data class Derived(
    val topics: Map<String, TopicStatus>,
    val milestones: List<Milestone>,
    val xpTotal: Int,
    val xpWeek: Int,
    val week: WeekStatus,
    val calibration: CalibrationReport,
    val due: List<String>,
    /** ms of the current unbroken learning streak, as computed by
     *  [Derivation.continuousActiveMs]. */
    val continuousActiveMs: Long,
    val readiness: ReadinessReport,
) {
    /**
     * These are declared in the body, so data-class equals, hashCode and copy() ignore them. A
     * copy gets History.EMPTY and "" again.
     */
    internal var history: History = History.EMPTY
    internal var today: String = ""

    /** The active book's derivation inputs; opaque outside the engine. */
    internal var bookState: Any? = null

    /** Legacy-cleared flag, taken from the history. */
    val legacyCleared: Boolean get() = history.legacyCleared

    /** The raw V2 log (read-only). */
    val events: List<LearningEvent> get() = history.events
}
