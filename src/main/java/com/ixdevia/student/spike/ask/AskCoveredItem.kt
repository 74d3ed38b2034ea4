package com.ixdevia.student.spike.ask

/**
 * One item shown on Ask's Done screen, with the AI's lines placed where they fit.
 *
 *  - [key] is an optional answer key for this item, [keyOption] the AI line that goes with it.
 *  - [appChecks] is true when the app itself checks this item.
 */
data class AskCoveredItem(
    val id: String,
    val bookId: String,              // owning book
    val kind: String,
    val focus: Boolean,              // the item this page's analysis is about (→ the guard target)
    val hit: Boolean,
    val sig: List<String>,           // this item's own lines
    val answer: List<AskAiPageLines>,// AI lines placed for this item
    val key: String? = null,
    val keyOption: AskAiPageLines? = null,
    val appChecks: Boolean = false,
)
