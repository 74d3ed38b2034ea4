package com.ixdevia.student.spike.reader

import com.ixdevia.student.spike.learn.bookdata.LineRef

/** Decides where the reader opens: the passage [lineRef] names, else the requested book's resume
 *  anchor or first page, else the latest resume anchor, else a first page of the user's books. */
object BookReaderStart {
    suspend fun resolve(state: BookReaderState, lineRef: String?, bookId: String?,
                        editionId: String?) {
        val shelf = state.shelf
        val passage = lineRef?.let { LineRef.parse(it) }
        // A passage is used only when its page is on the shelf; otherwise the other starts are
        // tried.
        if (passage != null && shelf.shelfPage(passage.pageId) != null) {
            state.goTo(passage.pageId, passage, BookPassage.highlightFor(shelf, passage)); return
        }
        // If there is no anchor store or reading it fails, the list is empty, so the start falls
        // back instead of failing.
        val anchors = runCatching { state.repo.anchors?.all() }.getOrNull().orEmpty()
        if (bookId != null && shelf.book(bookId) != null) {
            // A resume anchor counts only when it belongs to the requested edition.
            val resume = ReaderAnchors.latestResume(anchors, bookId)
                ?.takeIf { editionId == null || it.editionId == editionId }
            if (resume != null) {
                state.openAnchor(resume)
                // An anchor that opens nothing leaves the state unresolved, so the first page is
                // tried next.
                if (state.resolved) return
            }
            val first = shelf.firstPage(bookId, editionId)
            if (first != null) { state.goTo(first.pageId); return }
        }
        val resume = ReaderAnchors.latestResume(anchors)
        // The latest anchor from any book, used only if that book is still on the shelf.
        if (resume != null && shelf.book(resume.bookId) != null) { state.openAnchor(resume); if (state.resolved) return }
        // First choice is a book whose first page shows as text; otherwise any book's first page.
        val page = shelf.books(state.myBooks)
            .firstNotNullOfOrNull { book ->
                shelf.firstPage(book.book.bookId, book.editionId)
                    ?.takeIf { shelf.access(it, state.today) == PageAccess.TEXT }
            }
            ?: shelf.books(state.myBooks).firstNotNullOfOrNull { shelf.firstPage(it.book.bookId, it.editionId) }
        // When no page is found, the state is still marked resolved so the reader stops waiting.
        if (page != null) state.goTo(page.pageId) else state.resolved = true
    }
}
