package com.ixdevia.student.spike.reader

import com.ixdevia.student.spike.ask.ChapterInsights

// Reader heat gating: heat and its key show only in the TEXT view and when
// turned on.
object ReaderHeatRules {
    // Below this many views the heat key is shown in full.
    const val FULL_OPENS = 2

    fun heat(
        on: Boolean,
        view: ReaderView,
        insights: ChapterInsights?,
        pageId: String,
        lineKeys: Collection<String>,
    ): Map<String, Int> =
        if (on && view == ReaderView.TEXT && insights != null) {
            // Heat is empty unless it is on, the view is TEXT and insights are loaded.
            insights.heat(pageId, lineKeys)
        } else {
            emptyMap()
        }

    /**
     * The key also needs at least one asked line. Its flag is true only while seen is 0 or 1.
     */
    fun key(on: Boolean, view: ReaderView, anyAsked: Boolean, seen: Int): HeatKeyDoc? =
        if (on && view == ReaderView.TEXT && anyAsked) HeatKeyDoc(seen < FULL_OPENS) else null
}
