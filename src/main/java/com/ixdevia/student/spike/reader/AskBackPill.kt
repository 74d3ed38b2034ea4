package com.ixdevia.student.spike.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.ixdevia.student.spike.ui.IconWord
import com.ixdevia.student.spike.ui.icons.AskIcons
import com.ixdevia.student.spike.ask.AskThreadKey
import com.ixdevia.student.spike.ask.AskThreads
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.theme.Bl

import kotlinx.coroutines.delay

/** Delay before the return pill folds down to its icon. */
const val ASK_PILL_FOLD_MS = 10_000L

/**
 * Pill over the reader that leads back to an Ask thread: either a finished
 * answer or the conversation the user left. Hidden while a sheet is open.
 */
@Composable
fun AskBackPill(state: BookReaderState, modifier: Modifier = Modifier) {
    val colors = Bl.colors
    // Both flows are collected before the early returns, so they stay subscribed while the pill is
    // hidden and it reappears once the sheet clears.
    val done by AskThreads.done.collectAsState()
    val threads by AskThreads.threads.collectAsState()
    // A sheet on top owns the surface; the pill hides until it clears.
    if (state.sheet != null) return
    // Freshest signal first: a just-settled answer outranks a stale return flag,
    // so tapping "answer ready · see it" opens the finished answer.
    val doneId = done?.takeIf { id -> threads.any { it.id == id } }
    val askReturnId = state.askReturn?.takeIf { id -> threads.any { it.id == id } }
    // With neither id resolving, nothing is drawn.
    val activeId = doneId ?: askReturnId ?: return
    // Only the return pill folds; the settled-answer pill stays expanded.
    // Keyed on the surfaced thread so a new thread starts expanded again.
    val isDone = activeId == done
    // Keyed the same as the effect below, so a change of thread or kind starts unfolded.
    var mini by remember(activeId, isDone) { mutableStateOf(false) }
    // A key change cancels the pending delay and restarts the full countdown. A done pill never
    // folds.
    LaunchedEffect(activeId, isDone) {
        if (!isDone) {
            delay(ASK_PILL_FOLD_MS)
            mini = true
        }
    }
    val label = if (isDone) "উত্তর এসেছে · দেখো" else "আলাপে ফিরে যাও"
    Row(
        modifier
            .windowInsetsPadding(WindowInsets.navigationBars)
            .widthIn(max = 320.dp)
            .clip(RoundedCornerShape(50))
            .background(colors.glassNav)
            .border(1.dp, colors.glassBorder, RoundedCornerShape(50))
            // Announce changes without stealing focus.
            .semantics { liveRegion = LiveRegionMode.Polite }
            .testTag(if (isDone) "reader-ask-done" else "reader-ask-return"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Row(
            Modifier
                .heightIn(min = 44.dp)
                .clip(RoundedCornerShape(50))
                .clickable(role = Role.Button) {
                    // The thread is looked up before both flags are cleared. If it is gone, the
                    // tap still hides the pill but opens no sheet.
                    val thread = AskThreads.thread(activeId)
                    state.askReturn = null
                    AskThreads.dismissDone()
                    if (thread != null) {
                        // Setting the sheet also hides the pill through the sheet check above.
                        state.sheet = ReaderSheet.Ask(
                            (thread.key as? AskThreadKey.Line)?.anchor,
                            thread.topicId,
                            thread.id,
                        )
                    }
                }
                // Icon and label are read as one spoken node.
                .semantics(mergeDescendants = true) { contentDescription = label }
                // Tighter trailing padding, tighter still when folded.
                .padding(start = 14.dp, end = if (mini) 6.dp else 10.dp)
                .testTag("reader-ask-pill-go"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Same message glyph as the Ask panel.
            Icon(AskIcons.messageCircle, null, Modifier.size(16.dp), tint = colors.textMain)
            // Folded shows only the icon. The merged description above still gives screen readers
            // the full label.
            if (!mini) {
                Text(
                    label,
                    color = colors.textMain,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = Bl.type.small,
                )
            }
        }
        // Explicit dismiss button.
        Box(
            Modifier
                .size(44.dp)
                .clip(CircleShape)
                .clickable(role = Role.Button) { if (isDone) AskThreads.dismissDone() else state.askReturn = null }
                .semantics { contentDescription = "বন্ধ করো" }
                .testTag("reader-ask-pill-close"),
            contentAlignment = Alignment.Center,
        ) {
            // No own description; the Box semantics supplies it.
            IconWord(BlIcons.x, "বন্ধ করো", colors.textSub)
        }
    }
}
