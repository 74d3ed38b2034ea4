package com.ixdevia.student.spike.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdevia.student.spike.feedback.FeedbackContext
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.theme.Bl
import kotlin.math.max

/**
 * The brand mark: the [BoialWordmark] when [full], else the [BoialMark] tile alone. Its own
 * semantics are replaced by a single "Boial" content description.
 */
@Composable
fun AppMark(
    modifier: Modifier = Modifier,
    full: Boolean = true,
) {
    // The test tag tells tests which variant was rendered.
    val markModifier = modifier
        .testTag(if (full) "app-mark-full" else "app-mark-tile")
        .clearAndSetSemantics { contentDescription = "Boial" }
    if (full) BoialWordmark(modifier = markModifier) else BoialMark(modifier = markModifier)
}

/** An icon-only control with a 44dp touch target and `Role.Button`. [contentDescription] becomes
 *  the semantic label and, as the icon's art is a placeholder, the word under it. Without a [tint] the
 *  icon uses the theme's main text color. */
@Composable
fun BlIconButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color? = null,
) {
    val colors = Bl.colors
    // The clip comes before clickable so that the press indication stays inside the rounded shape.
    Box(
        modifier = modifier
            .sizeIn(minWidth = 44.dp, minHeight = 44.dp)
            .clip(RoundedCornerShape(12.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { this.contentDescription = contentDescription },
        contentAlignment = Alignment.Center,
    ) {
        IconWord(icon, contentDescription, tint ?: colors.textMain)
    }
}

/**
 * An icon-only button's face: its placeholder [icon] over its [word] in small type, both in [tint], so
 * its states stay apart. Neither is announced: the button's own description already says the word once.
 */
@Composable
internal fun IconWord(icon: ImageVector, word: String, tint: Color) {
    Column(
        Modifier.padding(horizontal = 3.dp).clearAndSetSemantics {},
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = tint)
        Text(
            word,
            Modifier.widthIn(max = 64.dp),
            color = tint,
            fontSize = 10.sp,
            lineHeight = 12.sp,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * The top bar: a [BoialHeader] holding an optional back button followed by [actions], then a
 * full-width row below it holding [trailing]. A missing or blank [title] falls back to the app
 * name for the feedback context.
 */
@Suppress("LongParameterList")
@Composable
fun FrostedTopBar(
    title: String?,
    onBack: (() -> Unit)?,
    actions: @Composable RowScope.() -> Unit = {},
    trailing: @Composable RowScope.() -> Unit = {},
    scrollState: ScrollState? = null,
    modifier: Modifier = Modifier,
    location: Int? = null,
    elevated: Boolean = true,
) {
    // A null or blank title falls back to the fixed screen name.
    val screen = title?.takeUnless { it.isBlank() } ?: "Boial অ্যাপ"
    val context = FeedbackContext(label = screen)
    BoialHeader(
        modifier = modifier,
        divider = elevated,
        context = context,
    ) {
        if (onBack != null) {
            BlIconButton(
                icon = BlIcons.arrowLeft,
                contentDescription = "ফিরে যাও",
                onClick = onBack,
                modifier = Modifier.testTag("top-back"),
            )
        }
        actions()
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        trailing()
    }
}

/**
 * Decides how the lead and trailing parts of a top bar share [maxWidth]. Returns whether they fit
 * on one line and whether the lead should use its compact form. Without [compactable] only
 * [minLead] is checked against the space next to [trail].
 */
fun topBarFit(
    maxWidth: Int,
    trail: Int,
    fullLead: Int,
    compactLead: Int,
    minLead: Int,
    compactable: Boolean,
    collapsed: Boolean = false,
): TopBarFit {
    if (!compactable) {
        // A lead that can't be compacted is never reported as compact. It only has to keep minLead
        // beside the trail.
        return TopBarFit(trail + minLead <= maxWidth, false)
    }
    val compactFits = compactLead + trail <= maxWidth
    // When collapsed, the compact lead wins whenever it fits, even if the full lead would also
    // fit.
    if (collapsed && compactFits) {
        return TopBarFit(true, true)
    }
    return when {
        // The full lead is tried first. For example, maxWidth 360, trail 200, full 180 and compact
        // 100 gives 380 > 360 and 300 <= 360, so the bar stays inline with the compact lead.
        trail + fullLead <= maxWidth -> TopBarFit(true, false)
        compactFits -> TopBarFit(true, true)
        else -> TopBarFit(false, fullLead > maxWidth)
    }
}

/** Hosts [content] with its semantics cleared, so it can be composed only to be measured. */
@Composable
private fun Probe(content: @Composable () -> Unit) {
    // The empty semantics block keeps probe copies out of the accessibility tree.
    Box(modifier = Modifier.clearAndSetSemantics { }) {
        content()
    }
}

/**
 * Places [lead] and [trail] side by side when they fit (see [topBarFit]), vertically centered,
 * or stacks [trail] below [lead] otherwise. [lead] receives whether to render compactly.
 */
@Composable
internal fun TopBarLayout(
    lead: @Composable (Boolean) -> Unit,
    compactable: Boolean,
    trail: @Composable () -> Unit,
    collapsed: Boolean,
    modifier: Modifier,
) {
    // The 120dp minimum lead width is converted with the current density.
    val minLeadPx = with(LocalDensity.current) { 120.dp.roundToPx() }
    SubcomposeLayout(modifier) { constraints ->
        val maxWidth = constraints.maxWidth
        val trailMeasurables = subcompose("trail", trail)
        // The trail's natural width is measured with unbounded height. An empty trail counts as 0
        // wide.
        val trailWidth = trailMeasurables.maxOfOrNull { it.maxIntrinsicWidth(Int.MAX_VALUE) } ?: 0

        // Natural width of a lead variant, measured in its own slot.
        fun widthOf(slot: String, content: @Composable () -> Unit): Int =
            subcompose(slot) { Probe(content) }.maxOfOrNull { it.maxIntrinsicWidth(Int.MAX_VALUE) } ?: 0

        // Each lead variant is probed in its own slot so that neither probe is placed. When the
        // layout isn't compactable, no probes run, and topBarFit ignores both widths.
        val fullLead = if (compactable) widthOf("lead-probe-full") { lead(false) } else 0
        val compactLead = if (compactable) widthOf("lead-probe-compact") { lead(true) } else 0
        val fit = topBarFit(maxWidth, trailWidth, fullLead, compactLead, minLeadPx, compactable, collapsed)
        val inline = fit.inline

        val trailPlaceables = trailMeasurables.map {
            // Inline, the trail keeps its natural width, capped at maxWidth. When stacked, it may
            // use the full width.
            it.measure(Constraints(maxWidth = if (inline) trailWidth.coerceAtMost(maxWidth) else maxWidth))
        }
        val trailPlacedWidth = trailPlaceables.maxOfOrNull { it.width } ?: 0
        val trailHeight = trailPlaceables.maxOfOrNull { it.height } ?: 0

        // The lead gets whatever width the trail leaves. coerceAtLeast(0) stops the max width from
        // going negative when the trail takes the whole width.
        val leadPlaceables = subcompose("lead") { lead(fit.compactLead) }.map {
            it.measure(
                Constraints(maxWidth = if (inline) (maxWidth - trailPlacedWidth).coerceAtLeast(0) else maxWidth)
            )
        }
        val leadHeight = leadPlaceables.maxOfOrNull { it.height } ?: 0

        val minHeight = constraints.minHeight
        val height = if (inline) {
            max(leadHeight, max(trailHeight, minHeight))
        } else {
            // Stacked heights add up, so the bar grows by the trail's height.
            max(trailHeight + leadHeight, minHeight)
        }
        layout(maxWidth, height) {
            if (inline) {
                // Integer centering rounds down, so a 20px child in a 47px row sits at y = 13.
                leadPlaceables.forEach { it.place(0, (height - it.height) / 2) }
                trailPlaceables.forEach { it.place(maxWidth - it.width, (height - it.height) / 2) }
            } else {
                leadPlaceables.forEach { it.place(0, 0) }
                // When stacked, the trail is right-aligned directly under the lead.
                trailPlaceables.forEach { it.place(maxWidth - it.width, leadHeight) }
            }
        }
    }
}
