package com.ixdevia.student.spike.reader

import com.ixdevia.student.spike.ask.VideoAsk

/** Which reader sheet (if any) is showing; exactly one sheet can be up. */
sealed interface ReaderSheet {
    /**
     * Objects carry no data, so each of these sheets is a single shared value.
     */
    data object Passage : ReaderSheet
    /**
     * Data class equality compares both item and line, so two sheets match only when both are the
     * same.
     */
    data class OtherBooks(val itemId: String, val lineRef: String) : ReaderSheet
    data object RevealAll : ReaderSheet
    data class RevealPart(val groups: List<String>) : ReaderSheet
    /** The Ask conversation.
     *    - [focus] = open with the input raised;
     *    - [history] = open the conversations list;
     *    - [threadId] = the thread to resume. */
    data class Ask(
        val anchor: String?,
        val topicId: String?,
        val threadId: String? = null,
        val focus: Boolean = false,
        val history: Boolean = false,
        val video: VideoAsk? = null,
    ) : ReaderSheet
    data object Bookmarks : ReaderSheet
    data object Books : ReaderSheet
    data object More : ReaderSheet
    data object Report : ReaderSheet
    data object Search : ReaderSheet
    /**
     * Equality compares list contents in order, so identical id lists give equal sheets.
     */
    data class Past(val itemIds: List<String>) : ReaderSheet
}
