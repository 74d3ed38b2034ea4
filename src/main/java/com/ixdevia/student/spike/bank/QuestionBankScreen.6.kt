package com.ixdevia.student.spike.bank

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.ui.clean.ExamIcons
import com.ixdevia.student.spike.ui.clean.ExamLink
import com.ixdevia.student.spike.ui.theme.Bl

/** Tool row: the more-filters toggle, the kind switch and, when given, the source switch. */
@Composable
private fun ToolsLine(
    expanded: Boolean,
    advanced: Int,
    onToggle: () -> Unit,
    kinds: List<BankQuick.Chip>,
    filters: BankFilters,
    onKind: (String) -> Unit,
    onSource: ((Boolean) -> Unit)? = null,
) {
    // Items wrap onto new lines on narrow widths, 2.dp apart.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // The count is shown only while collapsed, and the tint changes whenever advanced is above
        // zero, so active hidden filters stay visible with the panel closed.
        ExamLink(
            text = if (expanded) "ফিল্টার লুকাও"
                   else BankCopy.moreFilters(advanced),
            onClick = onToggle,
            leadingIcon = ExamIcons.sliders,
            trailingIcon = if (expanded) ExamIcons.chevronUp else ExamIcons.chevronDown,
            tint = if (advanced > 0) Bl.colors.emeraldInk else Bl.colors.skyInk,
            testTag = "bank-more-filters",
            contentDescription = if (expanded) "খোলা" else "বন্ধ",
            modifier = Modifier.align(Alignment.CenterVertically).padding(end = 8.dp),
        )
        // An empty chip list hides the kind switch.
        if (kinds.isNotEmpty()) {
            KindSegmented(
                kinds = kinds,
                filters = filters,
                onKind = onKind,
                modifier = Modifier.align(Alignment.CenterVertically),
            )
        }
        if (onSource != null) {
            // The source switch reuses the kind control with two fixed chips. Only the "ai" key
            // maps to true, and selection is read back from BankQuick.aiOn(filters), so the
            // highlighted chip always follows the filters rather than the last tap.
            KindSegmented(
                kinds = listOf(
                    BankQuick.Chip("book", "বইয়ের প্রশ্ন"),
                    BankQuick.Chip("ai", "AI-এর প্রশ্ন"),
                ),
                filters = filters,
                onKind = { kind -> onSource((kind == "ai")) },
                modifier = Modifier.align(Alignment.CenterVertically),
                isSelected = { kind -> (kind == "ai") == BankQuick.aiOn(filters) },
                tag = "bank-source",
                label = "প্রশ্নের উৎস",
            )
        }
    }
}
