/*
 * Builds the book-picker sheet as one row per entry from shelf.books(state.myBooks), with tags
 * drawn from each book's first page and its access on state.today. A row with no first page is
 * disabled. Clicking an enabled row first dismisses the sheet, then starts a coroutine on the
 * given scope that reopens the book's latest stored anchor or else goes to its first page.
 */
package com.ixdevia.student.spike.reader

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.ixdevia.student.spike.ui.clean.CleanRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The readable-books sheet body (each row dismisses + opens). */
@Composable
internal fun ColumnScope.BooksSheetContent(
    shelf: BookShelf, state: BookReaderState, onDismiss: () -> Unit, scope: CoroutineScope,
) {
    val list = shelf.books(state.myBooks)
    Column(Modifier.fillMaxWidth()) {
        list.forEachIndexed { i, b ->
            val block = shelf.firstPage(b.book.bookId, b.editionId)
            val access = block?.let { shelf.access(it, state.today) }
            // REFERENCE_ONLY and EXPIRED each get their own notice, while STUB and null share one.
            // Access is null when the book has no first page. Any other access adds no gate label.
            val gate = when (access) {
                PageAccess.REFERENCE_ONLY -> "লেখা দেখানোর অনুমতি নেই"
                PageAccess.EXPIRED -> "অনুমতির মেয়াদ শেষ"
                PageAccess.STUB, null -> "ফোনে নেই"
                else -> null
            }
            // The book of the currently open page is marked as "এখন পড়ছ".
            val openingId = state.page?.stub?.bookId
            // The order is current-book marker, then the mine marker, then the gate, joined by " ·
            // ". A book of one's own with expired access shows two labels, and a book with none
            // passes null.
            val tags = listOfNotNull(
                "এখন পড়ছ".takeIf { openingId == b.book.bookId },
                "আমার বই".takeIf { b.mine }, gate,
            ).joinToString(" · ").ifEmpty { null }
            CleanRow(
                b.book.title, tags,
                leading = { BasicText("›") },
                onClick = {
                    onDismiss()
                    block?.let {
                        scope.launch {  // resume where this book was left, if stored
                            val anchor = ReaderAnchors.latestResume(
                                runCatching { state.repo.anchors?.all() }.getOrNull().orEmpty(), b.book.bookId)
                            // An anchor saved under a different edition is ignored.
                            if (anchor != null && anchor.editionId == b.editionId) state.openAnchor(anchor)
                            else state.goTo(it.pageId)
                        }
                    }
                },
                isDisabled = block == null,
                noDivider = i == list.lastIndex,
                testTag = "book-row-${b.book.bookId}",
            )
        }
    }
}
