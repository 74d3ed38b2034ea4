/*
 * Shows a search row's text as semibold label type in the main text color, passed through
 * highlightQuery with q and the mark color.
 */
package com.ixdevia.student.spike.reader

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.ixdevia.student.spike.ui.theme.Bl
import com.ixdevia.student.spike.ui.theme.BlColors

/** A row's snippet, with the query highlighted. */
class SearchRowText(
    private val row: SearchRow,
    private val q: String,
    private val mark: Color,
    private val c: BlColors,
) {
    @Composable
    fun Content() {
        Text(highlightQuery(row.text, q, mark), style = t.label, color = c.textMain, fontWeight = FontWeight.SemiBold)
    }
    /**
     * Bl.type is read through a composable getter, so t works only inside composition, as in
     * Content.
     */
    private val t @Composable get() = Bl.type
}
