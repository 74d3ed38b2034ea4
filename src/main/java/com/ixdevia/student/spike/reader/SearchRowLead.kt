package com.ixdevia.student.spike.reader

import androidx.compose.runtime.Composable
import com.ixdevia.student.spike.ui.clean.RowLead

/** A row's leading badge: its page. */
class SearchRowLead(private val row: SearchRow) {
    @Composable
    fun Content() {
        // The badge shows the row's page number.
        RowLead(label = row.page)
    }
}
