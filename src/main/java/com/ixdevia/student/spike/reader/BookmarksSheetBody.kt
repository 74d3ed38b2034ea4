/*
 * Builds one row per SavedAnchor. Each row uses the shelf's rights and text lookups to pick a
 * title (quote or book and page) and a joined subtitle. Tapping a row calls onDismiss, then
 * state.openAnchor. The trash button deletes the anchor on readerIo and then increments the shared
 * refresh counter.
 */
package com.ixdevia.student.spike.reader

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.ixdevia.student.spike.learn.store.SavedAnchor
import com.ixdevia.student.spike.ui.BlIconButton
import com.ixdevia.student.spike.ui.clean.CleanRow
import com.ixdevia.student.spike.ui.clean.GreyLine
import com.ixdevia.student.spike.ui.theme.Bl
import kotlinx.coroutines.launch

/**
 * Saved-anchors list. Each row: the quoted lines (or the book + page
 * it points at when there is no quote), a hint with the book + page
 * and the anchor's banner ("অনুমতি নেই" for books without valid
 * rights), and a trash action. Tapping the row closes the sheet and
 * opens the anchor.
 */

internal class BookmarksSheetBody(
    private val list: List<SavedAnchor>?,
    private val shelf: BookShelf,
    private val state: BookReaderState,
    private val onDismiss: () -> Unit,
    private val refresh: MutableIntState,
) {
    @Composable
    public fun ColumnScope.SheetBody() {
        // A null list shows neither the empty message nor any rows. Only a non-null empty list
        // shows the message.
        if (list != null && list.isEmpty()) {
            GreyLine(text="এখনো কোনো বুকমার্ক নেই। লাইনে চাপো, তারপর \"এখানে বুকমার্ক\"।", testTag="bookmarks-empty")
        }
        val items = if (list == null) emptyList() else list
        Column(modifier=Modifier.fillMaxWidth(), verticalArrangement=Arrangement.Top, horizontalAlignment=Alignment.Start){
            for ((i, a) in items.withIndex()) {
                val have = shelf.rights(a.bookId)
                // A row counts as authorized only when rights exist, are not expired as of
                // state.today, and textDisplay is not "reference-only". Reference-only rights
                // therefore get no quote and no banner lookup.
                val unauthorized = !(have != null && !BookShelf.expired(have, state.today) && have.textDisplay != "reference-only")
                val open = if (unauthorized) null else {
                    // If no owned book matches the bookId, a null editionId is passed to the
                    // anchor lookup.
                    val book = shelf.books(state.myBooks).firstOrNull { it.book.bookId == a.bookId }
                    ReaderAnchors.open(a, state.maps, book?.editionId).banner
                }
                val spot = run {
                    val title = shelf.bookTitle(a.bookId)
                    // An empty title falls back to the raw bookId.
                    title.ifEmpty { a.bookId }
                }.let {
                    // A missing page or stub gives an empty page label.
                    BookReaderCopy.bookPage(book=it,label=shelf.shelfPage(a.pageId)?.stub?.printedLabel.orEmpty())
                }
                // Unresolved line refs are dropped. If none resolve, or the clipped text (at most
                // 48) is empty, quote becomes null.
                val quote = if (unauthorized) null else run {
                    val lines = a.lineRefs.mapNotNull { ref -> shelf.line(ref) }
                    val quotedLines = if (lines.isEmpty()) null else lines
                    if (quotedLines == null) {
                        null
                    } else {
                        BookText.clip(text=BookText.plain(lines=quotedLines),max=48)
                    }
                }?.takeIf { it.isNotEmpty() }
                val body = quote ?: spot
                val hint = mutableListOf<String>().let { parts: MutableList<String> ->
                    val shownSpot = if (quote == null) null else spot
                    if (shownSpot != null) {
                        parts.add(element=shownSpot)
                    }
                    if (unauthorized) {
                        parts.add(element="অনুমতি নেই")
                    } else {
                        if (!(open != null)) {
                            return@let parts
                        }
                        parts.add(element=ReaderAnchors.bannerText(open))
                    }
                    parts
                }.joinToString(separator=" · ").takeIf { it.isNotEmpty() }
                // The divider is suppressed only on the last row.
                CleanRow(title=body, subtitle=hint, leading={
                    Image(BookReaderIcons.Bookmark, contentDescription=null)
                }, onClick={
                    onDismiss()
                    state.openAnchor(a)
                }, noDivider=i == items.lastIndex, testTag="bookmark-row", trailing={
                    BlIconButton(BookReaderIcons.Trash, "বুকমার্ক সরাও", {
                        readerIo.launch {
                            // Any delete failure is swallowed, and a null anchors store skips the
                            // delete. In both cases refresh still increments afterwards.
                            runCatching { state.repo.anchors?.delete(a.anchorId) }
                            refresh.intValue++
                        }
                    }, tint=Bl.colors.textSub)
                })
            }
        }
    }
}
