package com.ixdevia.student.spike.ui.clean.book

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdevia.student.spike.ui.ContentWidth
import com.ixdevia.student.spike.ui.FrostedTopBar
import com.ixdevia.student.spike.ui.clean.CleanSegment
import com.ixdevia.student.spike.ui.clean.ExamTopBar
import com.ixdevia.student.spike.ui.clean.MapSheet
import com.ixdevia.student.spike.ui.clean.SessionParts
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.theme.Bl
import com.ixdevia.student.spike.ui.theme.BlColors
import com.ixdevia.student.spike.ui.theme.BlTypography
import com.ixdevia.student.spike.ui.theme.BookTokens
import kotlinx.coroutines.delay

/*
 * Book parts -- the clean pages of the shelf, settings, onboarding, reminders and wellbeing:
 * the page column and bars, hero, sheet, picks, toggle, segmented picker, notes, dots and the
 * toast line. Rows, CTAs and labels are the reader's (ui.clean CleanRow, CleanCta, CleanLabel).
 */

/** The clean pages' colours beyond the theme tokens. */
object CleanColors {
    fun ctaFace(c: BlColors): Color = BookTokens.ctaFace(c.dark)
    fun onCta(c: BlColors): Color = BookTokens.onCta(c.dark)

    /** The ink of an answer or pick: emerald ink when chosen, else the main text. */
    fun answerFg(c: BlColors, on: Boolean): Color = if (on) c.emeraldInk else c.textMain
}

/** The clean pages' text styles, taken from the default type ramp. */
object CleanType {
    private val ramp = BlTypography.default
    val hero: TextStyle = ramp.title.copy(fontSize = 20.sp, fontWeight = FontWeight.Bold, lineHeight = 32.sp)
    val bookTitle: TextStyle = ramp.title.copy(fontWeight = FontWeight.Bold)
    val stepTitle: TextStyle = ramp.title.copy(fontWeight = FontWeight.Bold)
    val rowTitle: TextStyle = ramp.label.copy(fontWeight = FontWeight.SemiBold)
    val meta: TextStyle = ramp.small
    val cell: TextStyle = ramp.small.copy(fontWeight = FontWeight.Bold)
    val cta: TextStyle = ramp.button.copy(fontWeight = FontWeight.Bold)
}

/** A clean page's body: the content column, 16dp from the sides and capped in width. */
@Composable
fun CleanColumn(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) =
    ContentWidth(modifier.padding(horizontal = 16.dp), content)

/** The top bar of a tab's first page: the app header with [actions] over the page title. */
@Composable
fun CleanTopBar(title: String, actions: @Composable RowScope.() -> Unit = {}) =
    ExamTopBar(title = title, trailing = actions)

/**
 * The top bar of a deeper page: the app header with a back button, then the trail of [crumbs]
 * (tappable when [onCrumb] is given) over the [page] title.
 */
@Composable
fun CleanBackBar(
    crumbs: List<String>,
    page: String,
    onBack: () -> Unit,
    onCrumb: (() -> Unit)? = null,
) {
    val c = Bl.colors
    FrostedTopBar(title = page, onBack = onBack)
    Column(
        Modifier
            .fillMaxWidth()
            .background(c.canvas)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        val trail = crumbs.filter { it.isNotBlank() }
        if (trail.isNotEmpty()) {
            Text(
                trail.joinToString(" › "),
                modifier = if (onCrumb != null) {
                    Modifier.clickable(role = Role.Button, onClick = onCrumb).testTag("back-bar-crumbs")
                } else {
                    Modifier
                },
                color = if (onCrumb != null) c.skyInk else c.textSub,
                style = Bl.type.small,
            )
        }
        Text(
            page,
            modifier = Modifier.semantics { heading() }.testTag("screen-title"),
            color = c.textMain,
            style = Bl.type.label.copy(fontWeight = FontWeight.Bold),
        )
    }
}

/** The hero card of a clean page, tagged [testTag]. */
@Composable
fun CleanHero(
    testTag: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) = SessionParts.Hero(if (testTag != null) Modifier.testTag(testTag) else Modifier, content = content)

/**
 * The status line above a hero title: an optional [icon] and the [text] in the [tone]'s ink,
 * on the tone's wash as a pill when [pill] is set.
 */
@Composable
fun HeroEyebrow(
    text: String,
    icon: ImageVector?,
    tone: EyebrowTone,
    modifier: Modifier = Modifier,
    pill: Boolean = false,
) {
    val c = Bl.colors
    val (wash, ink) = when (tone) {
        EyebrowTone.Emerald -> c.emeraldSoft to c.emeraldInk
        EyebrowTone.Amber -> c.amberSoft to c.amberInk
        EyebrowTone.Sky -> c.skySoft to c.skyInk
        EyebrowTone.Rose -> c.roseSoft to c.roseInk
        EyebrowTone.Quiet -> c.innerBox to c.textSub
    }
    Row(
        modifier
            .then(
                if (pill) {
                    Modifier.clip(RoundedCornerShape(50)).background(wash).padding(horizontal = 10.dp, vertical = 2.dp)
                } else {
                    Modifier
                },
            )
            .semantics(mergeDescendants = true) {},
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = ink)
            Spacer(Modifier.width(6.dp))
        }
        Text(text, color = ink, style = Bl.type.small.copy(fontWeight = FontWeight.SemiBold))
    }
}

/** Muted helper copy, type.small in textSub. */
@Composable
fun CleanNote(text: String, modifier: Modifier = Modifier, testTag: String? = null) {
    Text(
        text,
        modifier = modifier.then(if (testTag != null) Modifier.testTag(testTag) else Modifier),
        color = Bl.colors.textSub,
        style = Bl.type.small,
    )
}

/** A 32dp round badge carrying an [icon] in textSub (or [tint]). */
@Composable
fun IconDot(icon: ImageVector, tint: Color? = null) = SessionParts.Dot(icon, tint = tint)

/** A 32dp round badge with a [number]; emerald when [done]. */
@Composable
fun NumberDot(number: String, done: Boolean = false) {
    val c = Bl.colors
    SessionParts.Dot(
        icon = null,
        text = number,
        fill = if (done) CleanColors.ctaFace(c) else null,
        tint = if (done) CleanColors.onCta(c) else null,
    )
}

/** A thin progress bar of [fraction] (clamped to 0..1). */
@Composable
fun CleanBar(fraction: Float, modifier: Modifier = Modifier) =
    SessionParts.ProgressBar(fraction, modifier, height = 8.dp)

/** CTAs side by side, 10dp apart; each CTA sets its own weight. */
@Composable
fun CleanCtaRow(content: @Composable RowScope.() -> Unit) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/**
 * A clean switch. The [label] is its spoken name; the switch itself carries the toggle
 * semantics.
 */
@Composable
fun CleanToggle(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    label: String? = null,
    testTag: String? = null,
) {
    val c = Bl.colors
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        modifier = Modifier
            .then(if (label != null) Modifier.semantics { contentDescription = label } else Modifier)
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier),
        colors = SwitchDefaults.colors(
            checkedThumbColor = CleanColors.onCta(c),
            checkedTrackColor = CleanColors.ctaFace(c),
            uncheckedThumbColor = c.emptyStroke,
            uncheckedTrackColor = c.innerBox,
            uncheckedBorderColor = c.chipBorder,
        ),
    )
}

/**
 * A segmented picker over [options] (value to label), the [selected] value raised. The row is
 * tagged [testTagPrefix] and each option `prefix-index`.
 */
@Composable
fun <T> CleanSegmented(
    options: List<Pair<T, String>>,
    selected: T,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
    testTagPrefix: String? = null,
) {
    CleanSegment(
        options = options.map { it.second },
        selected = options.indexOfFirst { it.first == selected },
        onSelect = { onSelect(options[it].first) },
        modifier = modifier,
        testTag = testTagPrefix,
    )
}

/**
 * One option of a pick list: a card row holding [content], with an emerald edge and a check
 * when [selected]. [role] is a radio button for one-of lists and a checkbox for many-of ones.
 */
@Composable
fun CleanPick(
    selected: Boolean,
    onClick: () -> Unit,
    testTag: String? = null,
    role: Role = Role.RadioButton,
    content: @Composable RowScope.() -> Unit,
) {
    val c = Bl.colors
    val shape = RoundedCornerShape(14.dp)
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clip(shape)
            .background(if (selected) c.emeraldSoft else c.card, shape)
            .border(if (selected) 2.dp else 1.5.dp, if (selected) CleanColors.ctaFace(c) else c.cardBorder, shape)
            .selectable(selected = selected, role = role, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp)
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        content()
        if (selected) {
            Icon(BlIcons.check, contentDescription = null, modifier = Modifier.size(20.dp), tint = c.emeraldInk)
        }
    }
}

/** The text of a pick: the [name] over an optional [meta] line, taking the row's free width. */
@Composable
fun RowScope.PickText(name: String, meta: String?) {
    val c = Bl.colors
    Column(Modifier.weight(1f)) {
        Text(name, color = c.textMain, style = CleanType.rowTitle)
        if (meta != null) Text(meta, color = c.textSub, style = CleanType.meta)
    }
}

/** A shortcut chip: the [label] and a [count], spoken as [description], tagged [tag]. */
@Composable
fun CleanChip(
    label: String,
    onClick: () -> Unit,
    count: String? = null,
    description: String? = null,
    tag: String? = null,
) {
    val c = Bl.colors
    val shape = RoundedCornerShape(50)
    Row(
        Modifier
            .heightIn(min = 44.dp)
            .clip(shape)
            .background(c.card, shape)
            .border(1.5.dp, c.chipBorder, shape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 6.dp)
            .then(if (tag != null) Modifier.testTag(tag) else Modifier)
            .then(
                if (description != null) {
                    Modifier.clearAndSetSemantics {
                        contentDescription = description
                        role = Role.Button
                    }
                } else {
                    Modifier
                },
            ),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = c.textMain, style = Bl.type.small.copy(fontWeight = FontWeight.SemiBold), maxLines = 1)
        if (count != null) Text(count, color = c.textSub, style = Bl.type.small)
    }
}

/**
 * A clean bottom sheet tagged [testTag]: the head with [title] and a close button, the
 * [content], then the optional [cta] block.
 */
@Composable
fun CleanSheet(
    title: String,
    onDismiss: () -> Unit,
    testTag: String,
    cta: (@Composable ColumnScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) = MapSheet(title = title, onDismiss = onDismiss, kind = testTag, cta = cta, content = content)

/**
 * Short messages for the clean pages. [show] replaces the current message; [CleanToastHost]
 * draws it and clears it after [DURATION_MS].
 */
object CleanToasts {
    internal const val DURATION_MS = 3_000L

    /** The message on screen and its serial, so the same text shown twice restarts the timer. */
    internal var current by mutableStateOf<Pair<Long, String>?>(null)
        private set
    private var serial = 0L

    fun show(text: String) {
        current = ++serial to text
    }

    internal fun clear(id: Long) {
        // A newer message keeps its own time on screen.
        if (current?.first == id) current = null
    }
}

/** Draws the current [CleanToasts] message as a dark pill, announced politely. */
@Composable
fun CleanToastHost(modifier: Modifier = Modifier) {
    val toast = CleanToasts.current ?: return
    LaunchedEffect(toast.first) {
        delay(CleanToasts.DURATION_MS)
        CleanToasts.clear(toast.first)
    }
    val c = Bl.colors
    Box(modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
        Text(
            toast.second,
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(c.textMain)
                .padding(horizontal = 16.dp, vertical = 10.dp)
                .semantics { liveRegion = LiveRegionMode.Polite }
                .testTag("clean-toast"),
            color = c.canvas,
            style = Bl.type.small,
        )
    }
}
