/*
 * Draws a topic board's question types as groups that open and close, each with a header row
 * showing its title, count and a rotating chevron, and a list of its tile rows while open.
 * MapQuestionGroups filters the groups through TopicBoardModel.visibleGroups and keeps a saveable
 * open flag for each group. It also tells QuestionTypeRow whether each tile's cellId is in due,
 * and a due tile's row replaces its own state text and color. Tapping a tile only calls onCell
 * with its cellId. The caller owns the selection and passes it back as selectedCellId.
 */
package com.ixdevia.student.spike.mission

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ixdevia.student.spike.map.MapCopy
import com.ixdevia.student.spike.ui.clean.MapMeta
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.theme.Bl

@Composable
internal fun MapQuestionGroups(
    topicId: String,
    groups: List<TypeGroupUi>,
    due: Set<String>,
    reviewOnly: Boolean,
    selectedCellId: String?,
    onCell: (String) -> Unit,
) {
    // TopicBoardModel.visibleGroups decides from due and reviewOnly which groups appear; only this
    // filtered list is drawn or indexed below.
    val visibleGroups = TopicBoardModel.visibleGroups(groups, due, reviewOnly)
    if (visibleGroups.isEmpty()) {
        // This message appears only when no group is visible; the loop that follows then draws
        // nothing.
        MapMeta("এখন কোনো রিভিশন বাকি নেই।", Modifier.testTag("board-review-empty"))
    }
    visibleGroups.forEachIndexed { index, group ->
        // Open by default when only due tiles show, for the first group, or when it holds the selected cell.
        val expanded = rememberSaveable(topicId, group.wedge, reviewOnly) {
            // The state is keyed on topic, wedge and reviewOnly, so flipping reviewOnly or changing
            // topic drops manual toggles and recomputes this default. selectedCellId is not a key,
            // so a later selection does not reopen a collapsed group.
            mutableStateOf(reviewOnly || index == 0 || group.tiles.any { it.cellId == selectedCellId })
        }
        // The test tags for the group and its toggle are both built from group.wedge.
        Column(modifier = Modifier.fillMaxWidth().testTag("type-group-${group.wedge}")) {
            // The whole header row, at least 48dp tall, is the tap target for toggling.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .clickable(role = Role.Button, onClick = { expanded.value = !expanded.value })
                    .semantics { stateDescription = if (expanded.value) "খোলা আছে" else "বন্ধ আছে" }
                    .padding(vertical = 8.dp)
                    .testTag("type-group-toggle-${group.wedge}"),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = group.title,
                    modifier = Modifier.weight(1f),
                    color = Bl.colors.textMain,
                    style = Bl.type.label,
                    fontWeight = FontWeight.SemiBold,
                )
                MapMeta(MapCopy.typeCount(group.tiles.size))
                Icon(
                    BlIcons.chevronRight,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp).rotate(if (expanded.value) 270f else 90f),
                    tint = Bl.colors.textSub,
                )
            }
            if (expanded.value) {
                // A tile counts as due when its cellId is in due; the row's click sends that
                // cellId to onCell.
                group.tiles.forEach { tile ->
                    QuestionTypeRow(tile, tile.cellId in due) { onCell(tile.cellId) }
                }
            }
        }
    }
}

@Composable
private fun QuestionTypeRow(ui: TypeTileUi, needsReview: Boolean, onClick: () -> Unit) {
    val colors = Bl.colors
    // A due tile always shows the fixed review label in amber, whatever its look. Otherwise the
    // tile's own state is shown, in emerald for TypeLook.Can and in textSub for any other look.
    val state = if (needsReview) "রিভিশন প্রয়োজন" else ui.state
    val stateColor = when {
        needsReview -> colors.amberInk
        ui.look == TypeLook.Can -> colors.emeraldInk
        else -> colors.textSub
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onClick)
            .heightIn(min = 60.dp)
            .padding(vertical = 10.dp)
            .testTag("type-tile-${ui.cellId}"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Large font scales stack the texts instead of placing them side by side.
        val readminded = LocalDensity.current.fontScale >= 1.4f
        // For example, a fontScale of 1.3 keeps the side-by-side row, while 1.4 or above stacks
        // the two texts.
        if (readminded) {
            Text(ui.sub, color = colors.textMain, style = Bl.type.label)
            Text(state, color = stateColor, style = Bl.type.small)
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(ui.sub, modifier = Modifier.weight(1f), color = colors.textMain, style = Bl.type.label)
                // The state text is capped at 150dp, so the weighted sub text takes all the
                // remaining width.
                Text(state, modifier = Modifier.widthIn(max = 150.dp), color = stateColor, style = Bl.type.small)
            }
        }
        // The 1dp divider sits inside the clickable column, below the texts, so it is part of each
        // row's tap area.
        Box(Modifier.fillMaxWidth().height(1.dp).background(colors.cardBorder))
    }
}
