package com.ixdevia.student.spike.reader

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.ixdevia.student.spike.ui.theme.Bl
import com.ixdevia.student.spike.ui.theme.BlColors

/**
 * The bold, full-width label of one report kind inside its tactile surface.
 */
internal class ReaderReportLabel(
    private val kind: ReaderReportKind,
    private val colors: BlColors,
) {

    @Composable
    fun Content() {
        // The text colour comes from the passed colors, not Bl.colors, while the style still comes
        // from Bl.type.
        Text(
            text = kind.label,
            style = Bl.type.label,
            color = colors.textMain,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/** One report kind's label, as the report sheet's options show it. */
@Composable
internal fun ReaderReportKindLabel(kind: ReaderReportKind, colors: BlColors) = ReaderReportLabel(kind, colors).Content()
