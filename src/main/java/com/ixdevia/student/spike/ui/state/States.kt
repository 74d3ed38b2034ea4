/*
 * Draws what a screen shows in place of its content. LoadingSkeleton picks one of four grey
 * layouts by SkeletonKind, built from Bone bars and boxes in Bl.colors.innerBox. EmptyState stacks
 * an icon disc, a heading and an optional body and button. ErrorState and OfflineState only call
 * EmptyState with a fixed icon, refreshCw or wifiOff, and wrap their callback in a StateAction.
 * None of these hold state; callers choose which one to show.
 */
package com.ixdevia.student.spike.ui.state

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.ui.clean.CleanCta
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.theme.Bl

/*
 * Screen states -- what a screen shows instead of its content: the loading skeleton, the empty
 * state, the error with a retry and the offline state.
 */

/** The shape a loading screen takes: a list, a session card, a hero card or a board. */
enum class SkeletonKind { List, Session, Hero, Board }

/** A state's one action: the button [label], its [onClick] and its test tag. */
data class StateAction(val label: String, val onClick: () -> Unit, val testTag: String? = null)

/**
 * The loading placeholder of a screen, drawn in the shape of the [kind] it stands for and tagged
 * `skeleton-<kind>`. It reads as one "loading" node.
 */
@Composable
fun LoadingSkeleton(kind: SkeletonKind, modifier: Modifier = Modifier) {
    val c = Bl.colors
    /**
     * The tag comes from the lowercased enum name, so SkeletonKind.Session is tagged
     * skeleton-session. clearAndSetSemantics replaces the children's semantics with this one
     * description, so screen readers announce only loading.
     */
    Column(
        modifier
            .fillMaxWidth()
            .padding(16.dp)
            .testTag("skeleton-${kind.name.lowercase()}")
            .clearAndSetSemantics { contentDescription = "লোড হচ্ছে" },
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Exhaustive over SkeletonKind with no else, so a new kind needs its own layout here.
        when (kind) {
            // Rows: a lead box and two lines each.
            SkeletonKind.List -> repeat(4) {
                Row(
                    Modifier.fillMaxWidth().testTag("skeleton-row"),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(Modifier.size(32.dp).background(c.innerBox, RoundedCornerShape(10.dp)))
                    // weight(1f) gives this column the row width left after the 32dp box and the
                    // 14dp gap, so the bars' fractions are of that remainder, not of the screen.
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Bone(0.7f)
                        Bone(0.45f)
                    }
                }
            }
            // A progress track over one tall card and an answer row.
            SkeletonKind.Session -> {
                // Heights are in dp: a 10dp track, then a 220dp card, then a 54dp bar for the
                // answers.
                Bone(1f, height = 10)
                Box(Modifier.fillMaxWidth().height(220.dp).background(c.innerBox, RoundedCornerShape(20.dp)))
                Bone(1f, height = 54)
            }
            // One hero card: a title and two lines.
            SkeletonKind.Hero -> Column(
                Modifier
                    .fillMaxWidth()
                    .background(c.card, RoundedCornerShape(20.dp))
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The title bar is 20dp, taller than the 14dp default, and 0.6 of the card's inner
                // width after its 16dp padding.
                Bone(0.6f, height = 20)
                Bone(0.9f)
                Bone(0.5f)
            }
            // The round board and a line under it.
            SkeletonKind.Board -> {
                // A fixed 240dp circle, centred by the column, whatever the screen width.
                Box(Modifier.size(240.dp).background(c.innerBox, CircleShape))
                Bone(0.5f)
            }
        }
    }
}

/** One grey placeholder bar, [fraction] of the width wide. */
@Composable
private fun Bone(fraction: Float, height: Int = 14) {
    // fillMaxWidth(fraction) scales the parent's maximum width, so 0.45 inside a 300dp column
    // gives a 135dp bar. The height is a plain Int turned into dp.
    Box(
        Modifier
            .fillMaxWidth(fraction)
            .height(height.dp)
            .background(Bl.colors.innerBox, RoundedCornerShape(7.dp)),
    )
}

/**
 * A screen with nothing to show yet: the [icon] on a round wash, the [title], an optional [body]
 * and an optional [action] button.
 */
@Composable
fun EmptyState(
    icon: ImageVector,
    title: String,
    body: String? = null,
    action: StateAction? = null,
    modifier: Modifier = Modifier,
) {
    val c = Bl.colors
    Column(
        modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(56.dp).background(c.innerBox, CircleShape), contentAlignment = Alignment.Center) {
            // No description is given because the title below says what the state is, so the icon
            // is decorative.
            Icon(icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = c.textSub)
        }
        // Marked as a heading so that screen-reader users can jump to it.
        Text(
            title,
            modifier = Modifier.semantics { heading() },
            color = c.textMain,
            style = Bl.type.label.copy(fontWeight = FontWeight.Bold),
            textAlign = TextAlign.Center,
        )
        // Only null is skipped; an empty string still adds an empty Text and its 10dp gap.
        if (body != null) Text(body, color = c.textSub, style = Bl.type.small, textAlign = TextAlign.Center)
        if (action != null) {
            // quiet and the 8dp top padding are fixed. The action's testTag passes through, and it
            // is null for ErrorState, which builds its StateAction without one.
            CleanCta(
                text = action.label,
                onClick = action.onClick,
                modifier = Modifier.padding(top = 8.dp),
                quiet = true,
                testTag = action.testTag,
            )
        }
    }
}

/** A load that failed: the [message] and a retry button labelled [actionLabel]. */
@Composable
fun ErrorState(
    onRetry: () -> Unit,
    message: String,
    actionLabel: String = "আবার চেষ্টা করো",
) = EmptyState(BlIcons.refreshCw, message, action = StateAction(actionLabel, onRetry))

/** The network is out: the [title], the [body] and a button that tries again, tagged [tag]. */
@Composable
fun OfflineState(
    title: String,
    body: String,
    actionLabel: String,
    onAction: () -> Unit,
    tag: String? = null,
) = EmptyState(BlIcons.wifiOff, title, body, StateAction(actionLabel, onAction, tag))
