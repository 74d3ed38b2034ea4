package com.ixdevia.student.spike.book

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.ixdevia.student.spike.ui.clean.book.PickText

/** One edition line inside the sub-sheet — the edition's label alone. */
object MyBookSheetEditionLabel {
    @Composable fun RowScope.Content(option: EditionOption) {
        // A null second text leaves the label alone, with no line beneath.
        PickText(option.label, null)
    }
}
