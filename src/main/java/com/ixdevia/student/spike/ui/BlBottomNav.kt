/*
 * Draws the app's bottom tab bar as a Row with one selectable Column per MainTab entry, in the
 * order of MainTab.entries. The caller owns the selected tab: a click only calls onSelect, so the
 * highlight moves only when the caller passes a new selected value. For each item, the icon, label
 * and test tag are looked up in BottomNavItems by tab. The tint and pill colors animate whenever
 * the selected tab or the emphasized flag changes.
 */
package com.ixdevia.student.spike.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.ixdevia.student.spike.app.MainTab
import com.ixdevia.student.spike.ui.theme.Bl

/**
 * IxdeVia bottom navigation.
 *
 * - 64dp minimum height + navigationBars padding so the bar sits above the
 *   system navigation area.
 * - One evenly weighted item per [MainTab], each at least 64dp tall.
 * - Selected tab: icon and label tint animate to `emeraldInk`, and a rounded
 *   pill behind the icon animates to `emeraldSoft`.
 * - Unselected tabs render in `textSub`.
 */
@Composable
fun BlBottomNav(
    selected: MainTab,
    onSelect: (MainTab) -> Unit,
    modifier: Modifier = Modifier,
    emphasized: Boolean = true,
) {
    // Read once per composition; the drawBehind lambda and every item share this same palette.
    val colors = Bl.colors
    // Background and top border come before windowInsetsPadding, so the card color also fills the
    // system navigation area. heightIn comes after the padding, so the total height is 64dp plus
    // the inset.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.card)
            .drawBehind {
                // Draws a 1dp rule along y = 0 across the full width, which separates the bar from
                // the content above it.
                drawLine(
                    color = colors.cardBorder,
                    start = Offset(0f, 0f),
                    end = Offset(size.width, 0f),
                    strokeWidth = 1.dp.toPx(),
                )
            }
            .windowInsetsPadding(WindowInsets.navigationBars)
            .heightIn(min = 64.dp)
            .selectableGroup()
            .testTag("bottom-nav"),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Colors and fonts are computed per item, so each tab runs its own two color animations.
        MainTab.entries.forEach { node ->
            val isSelected = node == selected
            // isSelected drives the accessibility state and navSelected drives the visuals. For
            // example, with emphasized = false and selected = HOME, HOME still reports selected
            // but looks like the other tabs.
            val navSelected = emphasized && isSelected
            // Color and pill emphasis both depend on `emphasized`, so with it
            // off every item renders in `textSub`.
            val navTint by animateColorAsState(
                if (navSelected) colors.emeraldInk else colors.textSub,
                label = "nav-tint",
            )
            // Background pill behind the icon: emeraldSoft when selected.
            val pill by animateColorAsState(
                if (navSelected) colors.emeraldSoft else colors.card,
                label = "nav-pill",
            )
            // weight(1f) splits the width equally, so with four tabs each gets a quarter. Role.Tab
            // inside selectableGroup exposes the row as a tab group, and clicking the current tab
            // still calls onSelect.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 64.dp)
                    .selectable(
                        selected = isSelected,
                        role = Role.Tab,
                        onClick = { onSelect(node) },
                    )
                    .padding(vertical = 6.dp)
                    .testTag(BottomNavItems.tag(node)),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                // RoundedCornerShape(50) gives 50% corners, so the pill has fully round ends. When
                // unselected, it fades to card and blends into the bar.
                Box(
                    modifier = Modifier
                        .width(56.dp)
                        .background(pill, RoundedCornerShape(50))
                        .padding(vertical = 4.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // There is no contentDescription because selectable merges its children's
                    // semantics, so the Text label becomes the tab's accessible name.
                    Icon(
                        imageVector = BottomNavItems.icon(node),
                        contentDescription = null,
                        modifier = Modifier.size(scaledIconSize(20.dp)),
                        tint = navTint,
                    )
                }
                // Label below the pill.
                Text(
                    text = BottomNavItems.label(node),
                    color = navTint,
                    fontWeight = if (navSelected) FontWeight.Bold else FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    style = Bl.type.small,
                )
            }
        }
    }
}
