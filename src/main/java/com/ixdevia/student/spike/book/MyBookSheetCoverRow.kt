package com.ixdevia.student.spike.book

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.ui.clean.book.PickText

/** The sub-sheet's book header row — cover + the book's name, with the library title beneath only when it differs. */
object MyBookSheetCoverRow {
    @Composable
    fun RowScope.Content(book: ShelfBook, paper: ShelfPaper, refresh: Any?) {
        ShelfCover(book, paper, Modifier.width(40.dp), true, refresh)
        // takeIf yields null when the title matches the shown name, so the title line appears only
        // when it differs.
        PickText(bookName(book, paper.name), book.title.takeIf { it != bookName(book, paper.name) })
    }
}
