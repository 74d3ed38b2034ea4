/*
 * Installs a paper's parts one at a time in DownloadOrder and reports every state change to
 * onProgress as a new DownloadRun. When the library refuses a book part as Rejected, that book is
 * marked blocked and its later parts are Skipped. Any other failure ends the run at once with a
 * PaperFailure. The outcome counts only the books that installed a part and were never blocked.
 */
package com.ixdevia.student.spike.book

import com.ixdevia.student.spike.delivery.CatalogueEntry
import com.ixdevia.student.spike.delivery.ContentLibrary
import com.ixdevia.student.spike.delivery.DownloadOrder
import com.ixdevia.student.spike.delivery.InstallException
import com.ixdevia.student.spike.delivery.InstallFailure
import com.ixdevia.student.spike.delivery.PartKind
import com.ixdevia.student.spike.delivery.PartSource

/**
 * Installs a planned part set of one paper into the [library] from [source], in install order
 * ([DownloadOrder]). A book part the library refuses blocks only its book: the book's other
 * parts are skipped and the rest goes on. Any other failure stops the run.
 */
class PaperDownloader(
    private val library: ContentLibrary,
    private val source: PartSource,
) {
    /**
     * [onPart] runs after each installed part; [onProgress] gets every change of the run.
     * [hadPrevious] tells whether a release of the paper is already installed.
     */
    suspend fun run(
        paperId: String,
        parts: List<CatalogueEntry>,
        hadPrevious: Boolean,
        onPart: suspend () -> Unit,
        onProgress: (DownloadRun) -> Unit,
    ): DownloadOutcome {
        val ordered = DownloadOrder.sort(parts)
        var run = DownloadRun(paperId, ordered.map { PartProgress(it, PartState.Waiting) })
        onProgress(run)
        // Both sets keep insertion order: blocked holds refused books, and books holds books with
        // at least one installed part.
        val blocked = LinkedHashSet<String>()
        val books = LinkedHashSet<String>()
        for ((i, entry) in ordered.withIndex()) {
            // Only chapter and line parts count as belonging to a book. A book id on any other
            // kind is ignored, so that part's failure is never contained to its book.
            val book = entry.identity.bookId?.takeIf { entry.kind in BOOK_PARTS }
            if (book != null && book in blocked) {
                run = run.with(i, PartState.Skipped).also(onProgress)
                continue
            }
            run = run.with(i, PartState.Active).also(onProgress)
            try {
                library.install(entry, source)
            } catch (e: InstallException) {
                run = run.with(i, PartState.Failed).also(onProgress)
                // Only a Rejected book part is contained to its book. A non-book part failing, or
                // a book part failing any other way, ends the run.
                if (book != null && e.failure == InstallFailure.Rejected) {
                    blocked += book
                    continue
                }
                // Example: books A and B each install a part, then a part of B is refused. B is
                // blocked, so the count is 1.
                return DownloadOutcome(books.count { it !in blocked }, PaperFailure(e.failure, hadPrevious), blocked)
            }
            run = run.with(i, PartState.Done, entry.bytes).also(onProgress)
            // A book counted here can still be blocked by a later part, and it then drops out of
            // the count.
            if (book != null) books += book
            onPart()
        }
        return DownloadOutcome(books.count { it !in blocked }, null, blocked)
    }

    private companion object {
        val BOOK_PARTS = setOf(PartKind.BOOK_CHAPTER, PartKind.PAPER_LINES, PartKind.CONCEPT_LINES)
    }
}
