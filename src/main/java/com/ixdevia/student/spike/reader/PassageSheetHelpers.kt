package com.ixdevia.student.spike.reader

import com.ixdevia.student.spike.ask.BookAskLogic
import com.ixdevia.student.spike.learn.bookdata.LineRef

/** Loads the actions offered for the selected passage lines. */
internal suspend fun loadPassageActions(shelf: BookShelf, refs: List<LineRef>): PassageActions =
    BookPassage.actions(shelf, refs)

/** True when the first selected line is a question line; any failure counts as false. */
internal suspend fun isPassageQuestion(shelf: BookShelf, refs: List<LineRef>): Boolean = runCatching {
    val questions = BookAskLogic.questionLines(shelf.papers)
    // Only the first selected line is checked. An empty selection makes first() throw, which
    // becomes false.
    questions[refs.first().value] != null
}.getOrDefault(false)

/** After a voice ask from the passage sheet: closes the sheet and leaves the way back to the thread. */
internal class PassageSheetDismissHandler(
    private val onDismiss: () -> Unit,
    private val state: BookReaderState,
) : (String) -> Unit {
    override fun invoke(threadId: String) {
        onDismiss()
        state.askReturn = threadId
    }
}
