package com.ixdevia.student.spike.reader

/**
 * The images the reader page may show, read from the delivered files of the paper that owns the
 * page, and only while the book's rights allow them on [today]: a page scan (part null) needs the
 * scan right, a figure crop the figure right.
 */
object BookMediaSource {
    fun read(shelf: BookShelf, today: String, pageId: String, part: String?): ByteArray? {
        val page = shelf.shelfPage(pageId) ?: return null
        val rights = shelf.rights(page.stub.bookId) ?: return null
        if (BookShelf.expired(rights, today)) return null
        val path = if (part == null) {
            if (!shelf.scanAllowed(page, today)) return null
            page.page?.scan?.assetPath
        } else {
            if (!rights.figureDisplay) return null
            page.page?.figures?.firstOrNull { it.figureKey == part }?.assetPath
        } ?: return null
        val files = page.paper.paper.delivered?.files ?: return null
        return runCatching { files.read(path) }.getOrNull()
    }
}
