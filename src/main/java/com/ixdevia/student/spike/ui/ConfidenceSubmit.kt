/*
 * Renders a confidence-rated submit control. While disabled it shows a hint row; it then shows
 * either a fixed explainer line or the labels' prompt, followed by two buttons that report Sure or
 * Guess through onSubmit. The wider of the two button words is measured in the button text style.
 * That width, plus icon and spacing, is compared with half the available width to choose between a
 * side-by-side Row and a stacked Column. ConfidenceButton draws each option on a TactileSurface
 * with a shared minimum height and greys its content when disabled.
 */
package com.ixdevia.student.spike.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.theme.Bl

/**
 * Public top-level minimum height for each option button, passed to TactileSurface as minHeight.
 */
val CONFIDENCE_HEIGHT = 56.dp

@Composable
fun ConfidenceSubmit(
    enabled: Boolean,
    labels: ConfidenceLabels = ConfidenceLabels.Submit,
    onSubmit: (ConfidenceChoice) -> Unit,
    modifier: Modifier = Modifier,
    showExplainer: Boolean = false,
    hint: String = "আগে একটা উত্তর বাছো",
) {
    val colors = Bl.colors
    // The remembered measurer measures the button words in the same style ConfidenceButton draws
    // them with, so the stacking decision follows real text width at the current font scale.
    val measurer = rememberTextMeasurer()
    val button = Bl.type.button
    val density = LocalDensity.current
    Column(modifier.fillMaxWidth().testTag("confidence-submit")) {
        // The hint appears only while disabled. When the explainer is also shown, its bottom
        // padding drops from 8dp to 4dp, since the explainer adds its own 8dp below.
        if (!enabled) {
            // Merged descendants with a polite live region let accessibility services announce the
            // icon and hint as one unit when the row appears.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = if (showExplainer) 4.dp else 8.dp)
                    .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite }
                    .testTag("confidence-hint"),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = BlIcons.arrowUp,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = colors.skyInk,
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    hint,
                    color = colors.textMain,
                    fontWeight = FontWeight.SemiBold,
                    style = Bl.type.small,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // The explainer takes precedence. Whenever showExplainer is true the prompt is not drawn,
        // and the prompt appears only when enabled and no explainer is shown.
        if (showExplainer) {
            Text(
                "নিশ্চিত = বই না দেখে আবার পারবে · আন্দাজ = পুরো নিশ্চিত না",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp)
                    .semantics(mergeDescendants = false) { liveRegion = LiveRegionMode.Polite }
                    .testTag("confidence-explainer"),
                color = colors.textMain,
                style = Bl.type.small,
                textAlign = TextAlign.Center,
            )
        } else if (enabled) {
            // At large font scales the prompt is hidden so the buttons keep their room.
            val promptCollapsed = density.fontScale >= 1.5f
            if (!promptCollapsed) {
                Text(
                    labels.prompt,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp)
                        .testTag("confidence-prompt"),
                    color = colors.textSub,
                    style = Bl.type.small,
                    textAlign = TextAlign.Center,
                )
            }
        }
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // naturalW is in pixels: the larger measured width of the two fixed button words.
            // These strings must match the words passed to the buttons below, or the layout
            // decision measures the wrong text.
            val naturalW = listOf("নিশ্চিত", "আন্দাজ").maxOf { measurer.measure(it, button).size.width }
            // Stack the buttons when the longer label with its icon and padding no longer
            // fits in half of the row.
            val needsW = with(density) { (20.dp + 8.dp + 35.dp).toPx() } + naturalW
            // Example: the fixed part is 20 + 8 + 35 = 63dp. On a 300dp-wide box each half is (300
            // - 12) / 2 = 144dp, so the buttons stay side by side while the longer word measures
            // under about 81dp in pixels. The 12dp matches the Row spacing below.
            val stacked = needsW > with(density) { ((maxWidth - 12.dp) / 2).toPx() }
            // Each button is a composable lambda taking a Modifier, so the same content can be
            // placed with fillMaxWidth in the Column or weight(1f) in the Row.
            val sure = @Composable { m: Modifier ->
                ConfidenceButton(
                    word = "নিশ্চিত",
                    icon = BlIcons.check,
                    tint = colors.emeraldInk,
                    enabled = enabled,
                    description = labels.sureDescription,
                    tag = "confidence-sure",
                    modifier = m,
                ) { onSubmit(ConfidenceChoice.Sure) }
            }
            val guess = @Composable { m: Modifier ->
                ConfidenceButton(
                    word = "আন্দাজ",
                    icon = BlIcons.helpCircle,
                    tint = colors.amberInk,
                    enabled = enabled,
                    description = labels.guessDescription,
                    tag = "confidence-guess",
                    modifier = m,
                ) { onSubmit(ConfidenceChoice.Guess) }
            }
            // Stacked, both buttons fill the width with 8dp between them. Otherwise equal weights
            // split what remains after the 12dp gap.
            if (stacked) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    sure(Modifier.fillMaxWidth())
                    guess(Modifier.fillMaxWidth())
                }
            } else {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    sure(Modifier.weight(1f))
                    guess(Modifier.weight(1f))
                }
            }
        }
    }
}

@Composable
private fun ConfidenceButton(
    word: String,
    icon: ImageVector,
    tint: Color,
    enabled: Boolean,
    description: String,
    tag: String,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val colors = Bl.colors
    // Disabled buttons draw icon and word in the secondary text colour instead of their tint.
    // DisabledContent.Keep is passed, so the surface is asked to keep showing them.
    val contentTint = if (enabled) tint else colors.textSub
    // The surface carries the labels' description for accessibility, while the inner icon passes a
    // null description so it adds nothing of its own.
    TactileSurface(
        onClick = onClick,
        enabled = enabled,
        colors = tactileColors(colors, TactileVariant.Option),
        minHeight = CONFIDENCE_HEIGHT,
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
        disabledContent = DisabledContent.Keep,
        modifier = modifier
            .testTag(tag)
            .semantics(mergeDescendants = false) { contentDescription = description },
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = contentTint,
            )
            Spacer(Modifier.width(8.dp))
            // The word is limited to one line. When it no longer fits in half the row, the parent
            // switches to the stacked layout rather than wrapping it.
            Text(
                word,
                color = contentTint,
                style = Bl.type.button,
                maxLines = 1,
            )
        }
    }
}
