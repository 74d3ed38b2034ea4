package com.ixdevia.student.spike.bank

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.ixdevia.student.spike.ui.theme.Bl
import com.ixdevia.student.spike.ui.theme.BlColors

/**
 * The exam-source sheet's fields: each label/value pair as a small
 * "label: value" line.
 */
internal class SourceSheetFieldsContent(
    private val row: SourceRow,
    private val colors: BlColors,
) {
    @Composable
    fun FlowRowScope.Content() {
    // Each pair is its own Text, so the flow row can wrap between fields. An empty fields list
    // shows nothing.
    row.fields.forEach { (label, value) ->
        Text(
            "$label: $value",
            color = colors.textSub,
            style = Bl.type.small,
        )
    }
    }
}
