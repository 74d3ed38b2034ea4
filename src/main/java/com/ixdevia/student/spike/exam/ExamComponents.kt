package com.ixdevia.student.spike.exam

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.learn.course.ContentMode
import com.ixdevia.student.spike.learn.store.LearningGraph
import com.ixdevia.student.spike.learn.store.LearningRepository
import com.ixdevia.student.spike.learn.store.LearningSnapshot
import com.ixdevia.student.spike.ui.ContentWidth
import com.ixdevia.student.spike.ui.CheckBoxMark
import com.ixdevia.student.spike.ui.clean.ExamTopBar
import com.ixdevia.student.spike.ui.clean.ExamType
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.state.ErrorState
import com.ixdevia.student.spike.ui.state.LoadingSkeleton
import com.ixdevia.student.spike.ui.state.SkeletonKind
import com.ixdevia.student.spike.ui.theme.Bl
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The one repository every exam surface reads through. */
@Composable
internal fun rememberRepository(): LearningRepository {
    val context = LocalContext.current
    // This is remembered with no keys, so the repository is fetched once per entry into
    // composition.
    return remember { LearningGraph.repository(context) }
}

/**
 * Every exam surface reads the learning data through one snapshot; this gate
 * decides between loading, recoverable error and the content, so the screens do
 * not each rebuild the same branch ladder.
 *
 * [otherState] receives the repository and snapshot when the data is not in
 * book mode; by default it shows an empty frame with the shared back bar.
 */
@Composable
internal fun ExamDataGate(
    title: String,
    onBack: (() -> Unit)?,
    skeleton: SkeletonKind,
    tag: String,
    crumbs: List<String> = emptyList(),
    otherState: @Composable (LearningRepository, LearningSnapshot) -> Unit = { _, _ ->
        ExamFrame(title, onBack, tag, crumbs) {}
    },
    content: @Composable (LearningRepository, LearningSnapshot) -> Unit,
) {
    val repo = rememberRepository()
    val latest by repo.snapshot.collectAsState()
    val scope = rememberCoroutineScope()
    // The delegated state cannot be smart-cast, so it is copied to a plain local first. This lets
    // the branches below treat it as non-null once the first check passes.
    val snapshot = latest
    when {
        snapshot == null -> ExamFrame(title, onBack, tag, crumbs) {
            LoadingSkeleton(skeleton)
        }
        // Error is checked before mode, so a failed snapshot never reaches otherState or content,
        // whatever its mode.
        snapshot.error != null -> ExamFrame(title, onBack, tag, crumbs) {
            // The retry runs in this composition's scope, so it is cancelled if the gate leaves
            // the screen.
            ErrorState(
                onRetry = { scope.launch { refreshRepository(repo) } },
                message = "পরীক্ষার তথ্য এখন খোলা গেল না। আবার চেষ্টা করো।",
                actionLabel = "আবার চেষ্টা করো",
            )
        }
        // Only book mode reaches content; every other mode goes to otherState.
        snapshot.mode != ContentMode.BOOK -> otherState(repo, snapshot)
        else -> content(repo, snapshot)
    }
}

@Composable
internal fun ExamFrame(
    title: String,
    onBack: (() -> Unit)?,
    tag: String,
    crumbs: List<String> = emptyList(),
    body: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Bl.colors.canvas)
            .testTag(tag),
    ) {
        ExamTopBar(title, onBack, crumbs)
        body()
    }
}

/** The current time for a surface that knows an end time. Every refresh asks
 * the repository clock itself and waits as long as [ExamText.tickDelay] picks
 * for the time left until [endsAt]. */
@Composable
fun rememberExamNow(repo: LearningRepository, endsAt: Long?, key: Long): State<Long> {
    // The clock is read once up front, so the first frame already shows a real time before the
    // effect starts ticking.
    val now = remember { mutableLongStateOf(repo.now()) }
    // Changing repo, endsAt or key cancels the loop and starts a fresh one; key lets a caller
    // force a restart without changing the end time.
    LaunchedEffect(repo, endsAt, key) {
        while (true) {
            // The clock is re-read every pass instead of adding up the delays, so a late wake-up
            // does not build into drift.
            val current = repo.now()
            now.longValue = current
            // With no end time the delay gets null. Past the end, the time left goes negative and
            // is passed on as it is.
            delay(ExamText.tickDelay(endsAt?.let { it - current }))
        }
    }
    return now
}

/** A meaning-carrying line drawn in its tone's deep ink.
 *
 * [mergeDescendants] lets TalkBack read the icon and text as one unit; it
 * absorbs the leaves and adds no text node of its own. */
@Composable
fun ToneLine(
    text: String,
    tone: NoteTone,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    tag: String? = null,
) {
    val c = Bl.colors
    // This when is used as a value, so every tone must have an ink; a new tone will not compile
    // until it is added here.
    val ink = when (tone) {
        NoteTone.Sky -> c.skyInk
        NoteTone.Amber -> c.amberInk
        NoteTone.Emerald -> c.emeraldInk
        NoteTone.Rose -> c.roseInk
        NoteTone.Neutral -> c.textSub
    }
    // The merge turns the icon and text into one node, so the tag marks that single node.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(if (tag != null) Modifier.testTag(tag) else Modifier)
            .semantics(mergeDescendants = true) {},
        verticalAlignment = Alignment.Top,
    ) {
        if (icon != null) {
            // The icon is nudged down to sit beside the first text line, because the row aligns to
            // Top.
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.padding(top = 4.dp).size(16.dp),
                tint = ink,
            )
            Spacer(Modifier.width(8.dp))
        }
        Text(
            text,
            color = ink,
            style = ExamType.meta,
        )
    }
}

/** A choice chip with a glyph beside its words — held by the SHAPE too, never
 * by colour alone. */
@Composable
fun ChoiceChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    tag: String? = null,
    /** the words a screen reader gets for the chip. */
    description: String? = null,
) {
    val c = Bl.colors
    val shape = RoundedCornerShape(14.dp)
    // Disabled is checked first, so a disabled chip that is also selected takes the disabled
    // colours. It still keeps the heavier selected edge.
    val (bg, border, fg) = when {
        !enabled -> Triple(c.disabledFace, c.disabledBorder, c.textSub)
        selected -> Triple(c.emeraldSoft, c.emerald, c.emeraldInk)
        else -> Triple(c.card, c.chipBorder, c.textMain)
    }
    // selected carries a heavier edge than everything else, so "picked" reads
    // by shape for a colour-blind reader too.
    val edge = if (selected) 2.dp else 1.5.dp
    // a minimum, not a fixed size: a long label grows the chip instead of
    // being cut at the edge.
    Row(
        modifier = modifier
            .heightIn(min = 48.dp)
            .clip(shape)
            .background(bg, shape)
            .border(edge, border, shape)
            .selectable(
                selected = selected,
                enabled = enabled,
                role = Role.RadioButton,
                onClick = onClick,
            )
            .then(if (tag != null) Modifier.testTag(tag) else Modifier)
            .then(if (description != null) {
                // When a description is given, it is set as the chip's spoken words. Without one,
                // the label text is what a screen reader gets.
                Modifier.semantics { contentDescription = description }
            } else Modifier)
            .padding(horizontal = 14.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        // the picked mark is a drawn glyph.
        if (selected) {
            Icon(
                BlIcons.check,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = fg,
            )
            Spacer(Modifier.width(6.dp))
        }
        Text(
            label,
            color = fg,
            style = Bl.type.label,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
    }
}

/** A labelled checkbox row. */
@Composable
fun CheckRow(
    label: String,
    checked: Boolean,
    onToggle: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    tag: String? = null,
) {
    val c = Bl.colors
    // The padding comes after toggleable, so the whole 56dp row, padding included, answers a tap.
    // The label is read as part of the checkbox.
    val tagged = modifier
        .fillMaxWidth()
        .heightIn(min = 56.dp)
        .toggleable(value = checked, role = Role.Checkbox, onValueChange = onToggle)
        .then(if (tag != null) Modifier.testTag(tag) else Modifier)
        .padding(horizontal = 4.dp, vertical = 8.dp)
    Row(
        modifier = tagged,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CheckBoxMark(checked)
        Spacer(Modifier.width(14.dp))
        Text(
            label,
            color = c.textMain,
            style = ExamType.rowTitle.copy(fontWeight = FontWeight.Medium),
            modifier = Modifier.weight(1f),
        )
    }
}

/** Part shares of the coverage bar: closed and merely-touched. */
fun Coverage.closedShare(): Float =
    if (total > 0) closed.toFloat() / total else 0f

/**
 * Closed counts toward touched too, so this share is never below closedShare. With closed 3,
 * started 2 and total 10, the shares are 0.3 and 0.5. A total of 0 gives 0, not the NaN of 0/0.
 */
fun Coverage.touchedShare(): Float =
    if (total > 0) {
        (closed + started).toFloat() / total
    } else 0f

/** The running clock, coloured by the tone of the time left. */
@Composable
fun TimerPill(remainingMillis: Long, modifier: Modifier = Modifier) {
    val c = Bl.colors
    val (bg, fg) = when (ExamText.tone(remainingMillis)) {
        TimerTone.Calm -> c.innerBox to c.textMain
        TimerTone.Low -> c.amberSoft to c.amberInk
        TimerTone.Critical -> c.roseSoft to c.roseInk
    }
    // the clock is announced by its spoken description, not its numerals.
    val gated = modifier
        .minimumInteractiveComponentSize()
        .testTag("exam-timer")
        .clearAndSetSemantics {
            // clearAndSetSemantics drops the Text's own digits, so only this description is
            // spoken.
            contentDescription = ExamText.clockDescription(remainingMillis)
        }
    // The pill colour is on the inner Row, so the pill draws at its own size, centred in the box.
    // The box is held to the minimum interactive size.
    Box(
        modifier = gated,
        contentAlignment = Alignment.Center,
    ) {
        Row(
            modifier = Modifier
                .background(bg, RoundedCornerShape(50))
                .padding(horizontal = 12.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                BlIcons.timer,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = fg,
            )
            Spacer(Modifier.width(6.dp))
            // Tabular figures keep every digit the same width, so the pill does not shift as the
            // seconds change.
            Text(
                ExamText.clock(remainingMillis),
                color = fg,
                maxLines = 1,
                style = ExamType.rowTitle.copy(
                    fontWeight = FontWeight.Bold,
                    fontFeatureSettings = "tnum",
                ),
            )
        }
    }
}

@Composable
fun PageColumn(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    ContentWidth(modifier) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = 16.dp,
                    top = 16.dp,
                    end = 16.dp,
                    bottom = 28.dp,
                ),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            content()
        }
    }
}

@Composable
fun Group(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        content = content,
    )
}
