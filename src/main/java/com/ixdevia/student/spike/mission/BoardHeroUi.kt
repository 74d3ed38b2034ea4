package com.ixdevia.student.spike.mission

import kotlin.collections.listOfNotNull

/** The board's hero card. */
data class BoardHeroUi(
    val kind: BoardHeroKind,
    val eyebrow: String,
    val icon: BoardHeroIcon,
    val amber: Boolean,
    val title: String,
    val meta: String?,
    val cta: String,
    val action: BoardAction,
    val quiet: BoardQuiet? = null,
) {
    /** Every non-null text the card shows, the quiet label included. */
    val texts: List<String>
        get() = listOfNotNull(
            eyebrow,
            title,
            meta,
            cta,
            quiet?.let(TopicBoardModel::quietLabel),
        )
}
