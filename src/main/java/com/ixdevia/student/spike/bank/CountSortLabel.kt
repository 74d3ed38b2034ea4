/*
 * Lays out a count, a separator and a sort label as three consecutive items of a flow row, each
 * aligned to the row's vertical centre. The public entry calls the three private fragments in a
 * fixed order, so the count always comes first and the label last.
 */
package com.ixdevia.student.spike.bank

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow

import com.ixdevia.student.spike.ui.clean.ExamType
import com.ixdevia.student.spike.ui.theme.Bl

@Composable
private fun FlowRowScope.CountBoldFragment(count: String) {
    CountText(
        count,
        Modifier.align(Alignment.CenterVertically),
    )
}

@Composable
private fun FlowRowScope.CountDotFragment() {
    Separator(Modifier.align(Alignment.CenterVertically))
}

@Composable
private fun FlowRowScope.CountSortFragment(sortLabel: String) {
    val t = Bl.colors
    // The label is kept to one line with an ellipsis, so a long label is cut short instead of
    // wrapping. The test tag lets UI tests find it.
    Text(
        sortLabel,
        style = ExamType.meta,
        color = t.textSub,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.align(Alignment.CenterVertically).testTag("bank-sort-label"),
    )
}

// Count, separator and sort label, each centred vertically in the flow row.
@Composable internal fun FlowRowScope.CountSortLabel(count: String, sortLabel: String) {
    CountBoldFragment(count)
    CountDotFragment()
    CountSortFragment(sortLabel)
}
