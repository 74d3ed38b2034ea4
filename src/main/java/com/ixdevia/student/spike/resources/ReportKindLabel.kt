/*
 * Renders one report-kind option's caption as full-width bold text in the theme's main text color
 * and label style. ReportSheetBody builds one per option and calls it inside that option's surface
 * content.
 */
package com.ixdevia.student.spike.resources

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.ixdevia.student.spike.ui.theme.Bl
import com.ixdevia.student.spike.ui.theme.BlColors

/** Bold label shown inside one report-kind option. */
internal class ReportKindLabel(
    val colors: BlColors,
    val label: String
) {
    /**
     * The ColumnScope argument goes unused. The Text lays out in whatever scope the caller is
     * emitting into.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Text(
            text = label,
            modifier = Modifier.fillMaxWidth(),
            color = colors.textMain,
            fontWeight = FontWeight.Bold,
            style = Bl.type.label
        )
    }
}
