/*
 * Builds floating reader controls: a return chip and a two-button row that adapts its layout.
 * floatingSurface gives each chip its card look, with a shadow, a fill, a one-pixel-wide edge and
 * animated resizing, and lets the caller override the fill and the edge. The chip splits into a
 * main tappable area and an optional close button, each with its own test tag. ButtonPair measures
 * both slots against half the width before deciding on a row or a stack.
 */
package com.ixdevia.student.spike.reader

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

import com.ixdevia.student.spike.ui.BlIconButton
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.motion.LocalReducedMotion
import com.ixdevia.student.spike.ui.theme.Bl
import com.ixdevia.student.spike.ui.theme.BlColors
import com.ixdevia.student.spike.ui.theme.flatOver

// In dark mode the border is a faint tint of the card border flattened onto the card colour.
private fun BlColors.floatingEdge(): Color =
    if (dark) cardBorder.copy(alpha = 0.16f).flatOver(card) else cardBorder

@Composable
private fun floatingSurface(modifier: Modifier, shape: Shape, background: Color? = null, border: Color? = null): Modifier {
    val c = Bl.colors
    val reducedMotion = LocalReducedMotion.current
    // The shadow is applied before the background so it draws beneath the fill, and clip = false
    // keeps it from being cut at the shape; size changes snap instead of springing when reduced
    // motion is on.
    return modifier
        .shadow(6.dp, shape, clip = false)
        .background(background ?: c.card, shape)
        .border(1.dp, border ?: c.floatingEdge(), shape)
        .animateContentSize(if (reducedMotion) snap() else spring(stiffness = 400f))
}

@Composable
fun ReaderReturnChip(text: String, description: String, tag: String, onClick: () -> Unit, modifier: Modifier = Modifier, onClose: (() -> Unit)? = null, active: Boolean = false, iconOnly: Boolean = false) {
    val c = Bl.colors
    // When active, the emerald soft fill and lip border replace the card defaults; when inactive,
    // the nulls make floatingSurface fall back to the card colour and floatingEdge.
    Row(floatingSurface(modifier, RoundedCornerShape(24.dp), if (active) c.emeraldSoft else null, if (active) c.emeraldLip else null), verticalAlignment = Alignment.CenterVertically) {
        // The 48dp minimums keep the tap target usable even when iconOnly. clearAndSetSemantics
        // drops the child text and icon from accessibility, so only description is announced. End
        // padding is 14dp when iconOnly, 18dp with no close button and 6dp so a close button sits
        // tight against the text.
        Row(
            Modifier.testTag(tag).heightIn(min = 48.dp).widthIn(min = 48.dp).clickable(role = Role.Button, onClick = onClick)
                .clearAndSetSemantics { contentDescription = description; role = Role.Button }
                .padding(start = 14.dp, end = if (iconOnly) 14.dp else if (onClose == null) 18.dp else 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(BlIcons.arrowLeft, null, Modifier.size(16.dp), tint = c.emeraldInk)
            if (!iconOnly) {
                Spacer(Modifier.width(8.dp))
                Text(text, color = if (active) c.emeraldInk else c.textMain, fontWeight = FontWeight.Bold, maxLines = 1, style = Bl.type.small)
            }
        }
        // The close button sits outside the clickable row, so tapping it calls only onClose; its
        // test tag is the chip tag plus "-close".
        if (onClose!=null) BlIconButton(BlIcons.x, "চিপটা সরাও", onClose, Modifier.testTag("$tag-close"), tint = c.textSub)
    }
}

// Places both buttons side by side when each fits in half the width, otherwise stacks them.
@Composable
fun ButtonPair(primary: @Composable () -> Unit, secondary: @Composable () -> Unit, modifier: Modifier = Modifier) {
    // Slot order fixes indexing: measurables[0] is secondary and measurables[1] is primary, so
    // secondary lands on the left or the top.
    Layout(listOf(secondary, primary), modifier, measurePolicy = object : MultiContentMeasurePolicy {
        override fun MeasureScope.measure(measurables: List<List<Measurable>>, constraints: Constraints): MeasureResult {
            val secondaryMeasurables = measurables[0]; val primaryMeasurables = measurables[1]
            // For example, maxWidth 330px with a 20px gap gives half = 155; a 140px secondary and
            // a 160px primary fail the check below, so the buttons stack.
            val gap = 10.dp.roundToPx(); val fullWidth = constraints.maxWidth; val half = (fullWidth - gap) / 2
            // Uses each child's unconstrained preferred width, so a label that would need to wrap
            // or truncate at half width forces the stacked layout.
            val splitFits = secondaryMeasurables.all { it.maxIntrinsicWidth(Constraints.Infinity) <= half } && primaryMeasurables.all { it.maxIntrinsicWidth(Constraints.Infinity) <= half }
            if (!splitFits) {
                val secondaryStacked = secondaryMeasurables.map { it.measure(Constraints.fixedWidth(fullWidth)) }; val primaryStacked = primaryMeasurables.map { it.measure(Constraints.fixedWidth(fullWidth)) }
                // An empty slot contributes 0 height, but the gap is still added between the rows.
                val firstHeight = secondaryStacked.maxOfOrNull { it.height } ?: 0; val secondHeight = primaryStacked.maxOfOrNull { it.height } ?: 0
                return layout(fullWidth, firstHeight + gap + secondHeight) { secondaryStacked.forEach { it.place(0, 0) }; primaryStacked.forEach { it.place(0, firstHeight + gap) } }
            }
            // Both buttons are forced to exactly half the width so the row stays symmetric
            // whatever their natural widths, and the row height is the taller of the two.
            val secondaryRow = secondaryMeasurables.map { it.measure(Constraints.fixedWidth(half)) }; val primaryRow = primaryMeasurables.map { it.measure(Constraints.fixedWidth(half)) }
            val rowHeight = maxOf(secondaryRow.maxOfOrNull { it.height } ?: 0, primaryRow.maxOfOrNull { it.height } ?: 0)
            return layout(fullWidth, rowHeight) { secondaryRow.forEach { it.place(0, 0) }; primaryRow.forEach { it.place(half + gap, 0) } }
        }
    })
}
