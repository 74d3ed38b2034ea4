package com.ixdevia.student.spike.exam

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdevia.student.spike.ui.clean.ExamBar
import com.ixdevia.student.spike.ui.clean.ExamType
import com.ixdevia.student.spike.ui.theme.Bl

// Labelled percentage bar; shows a dash when there is no value.
@Composable
private fun CalibBar(label: String, pct: Int?, desc: String, testId: String) {
    val c = Bl.colors
    // clearAndSetSemantics drops the child Texts' semantics, so screen readers announce only desc.
    // The testTag still applies to the row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(testId)
            .clearAndSetSemantics { contentDescription = desc },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed label and value widths keep bars the same length and aligned across rows.
        Text(label, color = c.textMain, style = ExamType.rowTitle.copy(fontSize = 15.sp), modifier = Modifier.width(72.dp))
        // A null pct draws an empty bar, the same as 0. For example, 75 gives a fraction of 0.75.
        Box(Modifier.weight(1f)) { ExamBar(fraction = (pct ?: 0) / 100f, height = 8.dp) }
        // "%%" is a literal percent sign. The "-value" tag lets tests read this text on its own.
        Text(
            if (pct != null) "%s%%".format(ExamText.n(pct)) else "—",
            color = c.textMain,
            style = ExamType.rowTitle,
            modifier = Modifier.width(52.dp).padding(start = 10.dp).testTag("$testId-value"),
        )
    }
}
