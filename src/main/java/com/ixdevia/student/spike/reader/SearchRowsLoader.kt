package com.ixdevia.student.spike.reader

/** Builds the search result rows for [q], scoped to the book of the page being read. */
class SearchRowsLoader(
    private val search: BookSearch,
    private val q: String,
    private val state: BookReaderState,
) {
    /**
     * With no page open the book id is null, so the search is not scoped to any book.
     */
    fun load(): List<SearchRowGroup> = search.rows(
        search.search(q, state.page?.stub?.bookId),
    )
}
