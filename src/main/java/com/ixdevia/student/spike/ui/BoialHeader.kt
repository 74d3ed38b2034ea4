/*
 * Two composables draw the top of a screen: a full-width bar and a page title block. The bar
 * paints the nav background and an optional bottom line, pads itself below the status bar, and
 * hands a leading mark and a trailing row of controls to TopBarLayout. The title block stacks
 * breadcrumbs, a title and a sub-line, leaving out any part that has nothing to show. Both take
 * their colors from Bl.colors.
 */
package com.ixdevia.student.spike.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.feedback.FeedbackContext
import com.ixdevia.student.spike.feedback.FeedbackMenu
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.theme.Bl

/**
 * Top bar header with a bottom border line ([divider] turns it off). [content] slots
 * right-aligned controls.
 */
@Composable
fun BoialHeader(
    modifier: Modifier = Modifier,
    showWallet: Boolean = true,
    showFeedback: Boolean = true,
    context: FeedbackContext = FeedbackContext(),
    divider: Boolean = true,
    content: @Composable RowScope.() -> Unit = {},
) {
    // Read once per composition; the drawBehind lambda captures this value for the divider color.
    val colors = Bl.colors
    // Modifier order matters here: the background comes before the inset padding, so it fills the
    // status-bar area too. The 52 dp minimum applies inside that padding, so with a 24 dp inset
    // the bar is at least 76 dp tall.
    Row(
        modifier = modifier.fillMaxWidth()
            .background(colors.glassNav)
            .drawBehind {
                // Runs before the inset padding and minimum height, so the line sits at the bottom
                // of the full bar, status-bar inset included.
                if (divider) drawLine(
                    color = colors.glassBorder,
                    start = androidx.compose.ui.geometry.Offset(0f, size.height),
                    end = androidx.compose.ui.geometry.Offset(size.width, size.height),
                    strokeWidth = 1.dp.toPx(),
                )
            }
            .windowInsetsPadding(WindowInsets.statusBars)
            .heightIn(min = 52.dp)
            .padding(start = 16.dp, end = 6.dp)
            .testTag("top-bar"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The mark leads, the controls trail at the end edge; a bar too narrow for both shows the
        // mark's tile, or else stacks the controls under it.
        TopBarLayout(lead = { compact -> AppMark(full = !compact) }, compactable = true, trail = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // When showWallet is false, no button is composed and no space is reserved for it.
                if (showWallet) {
                    BlIconButton(BlIcons.wallet, "প্ল্যান ও ব্যালেন্স",
                        { BoialPlans.open() })
                }
                // Gets the caller's context, or a fresh FeedbackContext() when none is passed.
                if (showFeedback) FeedbackMenu(context)
                // Caller controls come after the built-in buttons, so they sit at the end edge.
                content()
            }
        }, collapsed = false, modifier = Modifier)
    }
}

/**
 * Page title: breadcrumbs, the title and an optional sub-line.
 */
@Composable
fun BoialPageTitle(
    title: String,
    crumbs: List<String> = emptyList(),
    sub: String? = null,
) {
    val colors = Bl.colors
    // spacedBy(2.dp) adds gaps only between children that are actually composed, so left-out lines
    // leave no empty space.
    androidx.compose.foundation.layout.Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.canvas)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = androidx.compose.ui.Alignment.Start,
    ) {
        // Blank entries are dropped before joining, so ["Home", "", "Math"] shows as "Home ›
        // Math".
        if (crumbs.isNotEmpty()) {
            Text(
                text = crumbs.filter { it.isNotBlank() }.joinToString(" › "),
                color = colors.textSub,
                style = Bl.type.small,
            )
        }
        // Marked as a heading for accessibility services and tagged "screen-title" for tests. A
        // blank title adds no Text at all.
        if (title.isNotBlank()) {
            Text(
                text = title,
                modifier = Modifier
                    .semantics { heading() }
                    .testTag("screen-title"),
                color = colors.textMain,
                style = Bl.type.label,
            )
        }
        // The null-or-blank check smart-casts sub to String for the Text below.
        if (!sub.isNullOrBlank()) {
            Text(
                text = sub,
                modifier = Modifier.testTag("screen-sub"),
                color = colors.textSub,
                style = Bl.type.small,
            )
        }
    }
}
