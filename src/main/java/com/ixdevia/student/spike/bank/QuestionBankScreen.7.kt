package com.ixdevia.student.spike.bank

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.ui.clean.ExamType
import com.ixdevia.student.spike.ui.theme.Bl

/** Segmented radio group that picks which question kind is shown; a chip with a null id stands for all kinds. */
@Composable
private fun KindSegmented(
    list: List<BankQuick.Chip>,
    filters: BankFilters,
    onSelect: (String?) -> Unit,
    modifier: Modifier = Modifier,
    isOn: (String?) -> Boolean = { BankQuick.kindOn(filters, it) },
    testTag: String = "bank-kinds",
    contentDescription: String = "ধরন বেছে নাও",
) {
    val colors = Bl.colors
    val r = RoundedCornerShape(12.dp)
    // Inner radius is the outer 12dp minus the chip's 3dp padding, so the capsule corners sit
    // concentric with the group outline.
    val item = RoundedCornerShape(9.dp)
    // selectableGroup lets accessibility services treat the chips as one radio group.
    // mergeDescendants = false keeps each chip separately focusable.
    Row(
        modifier
            .clip(r)
            .background(colors.innerBox, r)
            .selectableGroup()
            .testTag(testTag)
            .semantics(mergeDescendants = false) { this.contentDescription = contentDescription },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        list.forEach { chip ->
            val on = isOn(chip.id)
            // Tags read "bank-kindchip-<id>" with the default testTag, since the replace turns
            // "bank-kinds-chip-" into "bank-kindchip-", and "bank-kindchip-all" for the null chip.
            // With any other testTag the replace finds nothing, so tags stay
            // "<testTag>-chip-<id>".
            Box(
                Modifier
                    .heightIn(min = 44.dp)
                    .selectable(selected = on, role = Role.RadioButton, onClick = { onSelect(chip.id) })
                    .testTag((testTag + "-chip-" + (chip.id ?: "all")).replace("bank-kinds-chip-", "bank-kindchip-"))
                    // The "all kinds" chip gets its own spoken label.
                    .then(
                        if (chip.id == null) Modifier.semantics {
                            this.contentDescription = "সব ধরন"
                        } else Modifier
                    )
                    .padding(3.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Selected chip: card-coloured capsule with a border.
                Box(
                    Modifier
                        .heightIn(min = 38.dp)
                        .then(if (on) Modifier.background(colors.card, item).border(1.dp, colors.cardBorder, item) else Modifier)
                        .padding(horizontal = 10.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The label never wraps, so a long label widens its chip.
                    Text(
                        chip.label,
                        color = if (on) colors.textMain else colors.textSub,
                        softWrap = false,
                        maxLines = 1,
                        style = ExamType.label.copy(fontWeight = FontWeight.SemiBold),
                    )
                }
            }
        }
    }
}
