/*
 * Lists every clause of a ScopeLine as a row with a small round emerald dot followed by wrapping
 * body text. The rows go into the caller's column. The class keeps only the scope and the palette.
 * Content is an extension on ColumnScope, so it can only be called from inside a Column.
 */
package com.ixdevia.student.spike.bank

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.ixdevia.student.spike.ui.theme.Bl
import com.ixdevia.student.spike.ui.theme.BlColors

/**
 * The scope-details sheet body: the whole scope as emerald-bulleted clauses,
 * each row merged into one semantics node. Body text uses textMain.
 */
internal class ScopeDetailsSheetContent(
    private val scope: ScopeLine,
    private val colors: BlColors,
) {
    @Composable
    fun ColumnScope.Content() {
    // Each clause's index forms its test tag, so the third clause is tagged "bank-scope-clause-2".
    // An empty list draws no rows.
    scope.all.forEachIndexed { index, s ->
        Row(
            Modifier.fillMaxWidth().testTag("bank-scope-clause-$index")
                .semantics(mergeDescendants = true) {},
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The row aligns to Top, so the 10.dp top padding lowers the 6.dp dot toward the first
            // text line. RoundedCornerShape(50) is 50 percent, which makes the dot a circle.
            Box(
                Modifier.padding(top = 10.dp).size(6.dp)
                    .background(colors.emerald, RoundedCornerShape(50)),
            )
            Spacer(Modifier.width(10.dp))
            // The text takes the width left after the dot and the 10.dp gap, and wraps there.
            Text(s, color = colors.textMain, style = Bl.type.body)
        }
    }
    }
}
