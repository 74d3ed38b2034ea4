package com.ixdevia.student.spike.bank

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.ui.BlIconButton
import com.ixdevia.student.spike.ui.clean.ExamSegmented
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.theme.Bl

/**
 * Stateless filter band apart from search focus. The draft is uncommitted text until onSearch
 * runs, so typing alone never changes the applied filters.
 */
@Composable
private fun FilterBand(
    draft: String,
    onDraftChange: (String) -> Unit,
    onSearch: () -> Unit,
    onClear: () -> Unit,
    chips: List<BankChip>,
    filters: BankFilters,
    count: Int?,
    category: String,
    labeler: (String, String) -> String,
    onChipClick: (BankChip) -> Unit,
    showAll: Boolean,
    onShowAll: () -> Unit,
    preset: GoalPreset?,
    onPresetClick: (GoalPreset) -> Unit,
    onExtraRemove: (String) -> Unit,
    sortParts: List<Pair<String, String>>?,
    sortValue: String?,
    onSortChange: (String) -> Unit,
) {
    val c = Bl.colors
    val focusManager = LocalFocusManager.current
    // Drives the border colour inside decorationBox. It is remembered across recompositions and
    // resets to false when the band leaves composition.
    var searchFocused by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxWidth().padding(bottom = 6.dp).testTag("bank-filter-band"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Search — hint reads as placeholder (never as applied state). The
        // field gets a visible emerald focus ring.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weighted so the field takes whatever row width the trailing button leaves.
            BasicTextField(
                value = draft,
                onValueChange = onDraftChange,
                singleLine = true,
                textStyle = Bl.type.body.copy(color = c.textMain),
                cursorBrush = SolidColor(c.emeraldLip),
                // The keyboard's search action clears focus (dismissing
                // the IME) and commits the query via onSearch.
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { focusManager.clearFocus(); onSearch() }),
                modifier = Modifier.weight(1f).onFocusChanged { searchFocused = it.isFocused }
                // Localized screen reader name for the field.
                    .semantics { contentDescription = "প্রশ্ন ব্যাংকে খোঁজো" }
                    .testTag("bank-search"),
                decorationBox = { inner ->
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 48.dp)
                            .background(c.card, RoundedCornerShape(16.dp))
                            .border(
                                1.5.dp,
                                if (searchFocused) c.emeraldLip else c.cardBorder,
                                RoundedCornerShape(16.dp),
                            )
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Left unnamed because the field already carries its own spoken
                        // description.
                        Icon(
                            BlIcons.search,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = c.textSub,
                        )
                        Spacer(Modifier.width(8.dp))
                        // Weighted so the hint and the input share the width left after the icon
                        // and spacer.
                        Box(Modifier.weight(1f)) {
                            // The hint shows only while the draft is empty, so any typed character
                            // hides it.
                            if (draft.isEmpty()) {
                                Text(
                                    "খোঁজো: প্রতিষ্ঠান, সাল বা ধরন লেখো",
                                    color = c.textSub,
                                    style = Bl.type.body,
                                    maxLines = 2,
                                    modifier = Modifier.testTag("bank-search-hint"),
                                )
                            }
                            // decorationBox must call inner() exactly once. Drawing it after the
                            // hint layers the input over the placeholder.
                            inner()
                        }
                    }
                },
            )
            // While text is present, the clear button replaces the go button. A non-empty query is
            // then committed only through the keyboard action. Clearing does not call onSearch and
            // does not drop focus.
            if (draft.isNotEmpty()) {
                BlIconButton(BlIcons.x, "লেখা মুছে দাও", onClear, Modifier.testTag("bank-search-clear"))
            } else {
                // Mirrors the keyboard action: focus is cleared first, then onSearch runs, even
                // with an empty draft.
                BlIconButton(
                    BlIcons.chevronRight,
                    "খোঁজো",
                    { focusManager.clearFocus(); onSearch() },
                    Modifier.testTag("bank-search-go"),
                )
            }
        }
        // Chips scroll horizontally so none are clipped on narrow screens;
        // the whole group carries one label.
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .testTag("bank-chips")
                .semantics { contentDescription = "ফিল্টার" },
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Dimension chips — label and state come from BankChips, so the
            // description matches the shown text.
            chips.forEach { chip ->
                val active = BankChips.active(chip, filters)
                // The label is computed once and passed into the description, so the spoken text
                // cannot drift from the shown text.
                val label = BankChips.label(chip, filters, count, category, labeler)
                FilterPill(
                    label,
                    active,
                    { onChipClick(chip) },
                    // Tag is per dimension, not per label text.
                    "bank-chip-" + chip.name.lowercase(),
                    BankChips.description(label, active),
                )
            }
            // Filled extra-dimension overlays; tapping one removes it.
            filters.extras.forEach { (category, value) ->
                val label = BankChips.extraLabel(category, value, labeler)
                // Inside this loop, category is the extra's own key and shadows the function
                // parameter of the same name. The tag and onExtraRemove both receive that key. The
                // pill is always shown active.
                FilterPill(
                    label,
                    true,
                    { onExtraRemove(category) },
                    "bank-chip-extra-$category",
                    "$label \u00b7 সরাতে চাপো",
                    BlIcons.x,
                )
            }
            // Goal preset chip.
            preset?.let {
                // Never shown as active. Tapping it hands the preset back instead of toggling a
                // filter.
                val label = BankCopy.goalChip(it.label)
                FilterPill(
                    label,
                    false,
                    { onPresetClick(it) },
                    "bank-chip-goal",
                    BankCopy.goalChipDescription(it.label),
                    null,
                    true,
                )
            }
            // All questions.
            if (showAll) {
                FilterPill(
                    "সব দেখাও",
                    false,
                    onShowAll,
                    "bank-chip-all",
                    "সব দেখাও",
                    BlIcons.refreshCw,
                )
            }
        }
        // Sort segmented control, only when there is more than one option.
        if (sortParts != null && sortParts.size > 1 && sortValue != null) {
            // Hidden when sortParts is null, has a single option, or no value is selected, so
            // ExamSegmented always receives a non-null value.
            ExamSegmented(
                parts = sortParts,
                value = sortValue,
                onChange = { onSortChange(it) },
                modifier = Modifier.testTag("bank-sort"),
                testTag = { v -> "bank-sort-$v" },
            )
        }
    }
}
