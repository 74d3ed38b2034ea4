/*
 * Builds the exam screens from stateless composables that read Bl.colors during composition and
 * hand every tap back through the caller's lambdas, so no part keeps state of its own. ExamType
 * fixes the text styles from the default ramp, and ExamTone adds the CTA and faint colours that
 * the parts below draw with. The hero, hero title, XP pill and foot are thin wrappers over
 * SessionParts, and the CTA reuses SessionParts' colour pairs and CTA height, so the exam and
 * session looks change together. Optional test tags and descriptions add a modifier only when they
 * are non-null.
 */
package com.ixdevia.student.spike.ui.clean

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.border
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdevia.student.spike.ui.BlIconButton
import com.ixdevia.student.spike.ui.BoialPageTitle
import com.ixdevia.student.spike.ui.DisabledContent
import com.ixdevia.student.spike.ui.FrostedTopBar
import com.ixdevia.student.spike.ui.TactileSurface
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.theme.Bl
import com.ixdevia.student.spike.ui.theme.BlColors
import com.ixdevia.student.spike.ui.theme.BlTypography
import com.ixdevia.student.spike.ui.theme.BookTokens

/*
 * Exam parts -- the building blocks of the exam tab, the exam run and the question bank: the
 * top bar, hero, CTA, link, row, section label, sheet head, segmented marks, bar and the small
 * dots and pills. They share the session parts' shapes and the theme's tokens.
 */

/** The exam screens' text styles, taken from the default type ramp. */
object ExamType {
    /**
     * The ramp is BlTypography.default, read once when ExamType is first used, so these styles
     * stay fixed and do not follow the Bl.type used elsewhere in this file.
     */
    private val ramp = BlTypography.default
    /**
     * label and meta both start from small; label only adds SemiBold.
     */
    val label: TextStyle = ramp.small.copy(fontWeight = FontWeight.SemiBold)
    val meta: TextStyle = ramp.small
    val rowTitle: TextStyle = ramp.label.copy(fontWeight = FontWeight.SemiBold)
    /**
     * Size and line height are set together: 32sp over 20sp gives 1.6 line spacing.
     */
    val heroTitle: TextStyle = ramp.title.copy(fontSize = 20.sp, fontWeight = FontWeight.Bold, lineHeight = 32.sp)
    val runTitle: TextStyle = ramp.label.copy(fontWeight = FontWeight.Bold)
    val statValue: TextStyle = ramp.title.copy(fontWeight = FontWeight.Bold)
    val score: TextStyle = ramp.display
    /**
     * big enlarges display to 36sp with 52sp lines, about 1.44 spacing.
     */
    val big: TextStyle = ramp.display.copy(fontSize = 36.sp, lineHeight = 52.sp)

    /** Tabular figures, so a running clock does not jitter. */
    val timer: TextStyle = ramp.label.copy(fontWeight = FontWeight.Bold, fontFeatureSettings = "tnum")
}

/** The exam screens' colours beyond the theme tokens. */
object ExamTone {
    /**
     * Both CTA colours depend only on whether the palette is dark, and that flag is passed to
     * BookTokens.
     */
    fun ctaFace(c: BlColors): Color = BookTokens.ctaFace(c.dark)
    fun onCta(c: BlColors): Color = BookTokens.onCta(c.dark)

    /** A quiet ink for glyphs that are not live yet. */
    fun faint(c: BlColors): Color = cleanInk(c).faint
}

/** The eyebrow's ink: emerald by default, amber for a running or pending state. */
enum class ExamEyebrowTone { Emerald, Amber }

/**
 * The exam top bar: the app header with a back button (when [onBack] is given) and [trailing]
 * controls, over the page title with its [crumbs] and an optional [subtitle].
 */
@Composable
fun ExamTopBar(
    title: String,
    onBack: (() -> Unit)? = null,
    crumbs: List<String> = emptyList(),
    subtitle: String? = null,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    // The bar and the page title are emitted as two siblings with no wrapper, so they stack in the
    // caller's layout; both receive the same title.
    FrostedTopBar(title = title, onBack = onBack, actions = trailing)
    BoialPageTitle(title = title, crumbs = crumbs, sub = subtitle)
}

/** The exam hero: the session hero card (20dp corners, 16dp padding, 12dp between children). */
@Composable
fun ExamHero(
    modifier: Modifier = Modifier,
    centered: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) = SessionParts.Hero(modifier, centered, content)

/** The hero's title line, a heading. */
@Composable
fun ExamHeroTitle(text: String, modifier: Modifier = Modifier) = SessionParts.HeroTitle(text, modifier)

/** A small icon and caption above a hero title, in emerald or amber ink. */
@Composable
fun ExamEyebrow(
    text: String,
    icon: ImageVector? = null,
    tone: ExamEyebrowTone = ExamEyebrowTone.Emerald,
) {
    val c = Bl.colors
    // Any tone other than Amber takes emerald ink, and the icon and the caption share that ink.
    val ink = if (tone == ExamEyebrowTone.Amber) c.amberInk else c.emeraldInk
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Without an icon, the 6dp gap is dropped too, so the caption starts flush.
        if (icon != null) {
            // The icon has no description; only the caption is read aloud.
            Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = ink)
            Spacer(Modifier.width(6.dp))
        }
        Text(text, color = ink, style = ExamType.label)
    }
}

/** Secondary copy: type.small in textSub (or [color]), optionally aligned. */
@Composable
fun ExamMeta(
    text: String,
    modifier: Modifier = Modifier,
    color: Color? = null,
    align: TextAlign? = null,
) {
    // A null color falls back to textSub, read from the theme at composition time; a null align
    // leaves Text's default.
    Text(text, modifier = modifier, color = color ?: Bl.colors.textSub, style = ExamType.meta, textAlign = align)
}

/** A section label with an optional [trailing] slot at the end of its line. */
@Composable
fun ExamSectionLabel(
    title: String,
    modifier: Modifier = Modifier,
    tag: String? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    // The row is at least 30dp tall even without a trailing slot, and it gets the test tag only
    // when tag is given.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 30.dp)
            .then(if (tag != null) Modifier.testTag(tag) else Modifier),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the title all the width the trailing slot leaves, pushing the slot to
        // the end of the line; heading() lets screen readers jump between section labels.
        Text(
            title,
            modifier = Modifier.weight(1f).semantics { heading() },
            color = Bl.colors.textSub,
            style = ExamType.label.copy(fontWeight = FontWeight.Bold),
        )
        if (trailing != null) trailing()
    }
}

/**
 * The exam CTA: a tactile button, emerald when primary, the quiet card face when [secondary].
 * An optional [icon] leads the text and a [trailingIcon] follows it. A disabled CTA keeps its
 * content and greys the text.
 */
@Composable
fun ExamCta(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    secondary: Boolean = false,
    enabled: Boolean = true,
    icon: ImageVector? = null,
    trailingIcon: ImageVector? = null,
    testTag: String? = null,
    contentDescription: String? = null,
) {
    val c = Bl.colors
    // secondary picks the quiet pair, otherwise the CTA pair; TactileSurface gets the same pair
    // whether or not the CTA is enabled.
    val colors = if (secondary) SessionParts.quietColors(c) else SessionParts.ctaColors(c)
    // Only the ink changes when the CTA is disabled, and the icons share it with the text, so a
    // disabled CTA greys its icons as well.
    val ink = if (enabled) colors.content else c.textSub
    TactileSurface(
        onClick = onClick,
        colors = colors,
        modifier = modifier
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
            .then(
                if (contentDescription != null) {
                    // A given contentDescription is set on the surface's semantics; without one,
                    // the visible text is the only label.
                    Modifier.semantics { this.contentDescription = contentDescription }
                } else {
                    Modifier
                },
            ),
        enabled = enabled,
        radius = 16.dp,
        minHeight = SessionParts.CTA_HEIGHT,
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
        disabledContent = DisabledContent.Keep,
    ) {
        // The icons have no description; the text labels the CTA.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (icon != null) Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = ink)
            // Centring only shows when the label wraps onto more than one line.
            Text(text, color = ink, style = Bl.type.label.copy(fontWeight = FontWeight.Bold), textAlign = TextAlign.Center)
            if (trailingIcon != null) {
                Icon(trailingIcon, contentDescription = null, modifier = Modifier.size(20.dp), tint = ink)
            }
        }
    }
}

/**
 * A quiet text link in skyInk (or [color]) with an optional leading [icon] and [trailing]
 * glyph; at least 44dp tall.
 */
@Composable
fun ExamLink(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    trailing: ImageVector? = null,
    color: Color? = null,
    testTag: String? = null,
) {
    // A null color falls back to skyInk, which the text and both glyphs use.
    val ink = color ?: Bl.colors.skyInk
    // The order of modifiers matters: the 44dp minimum height comes first, so the tap target is at
    // least 44dp tall; clip comes before clickable, so the press ripple stays inside the 10dp
    // rounded shape; the 6dp padding comes after clickable, so it is part of the area that takes
    // taps.
    Row(
        modifier
            .heightIn(min = 44.dp)
            .clip(RoundedCornerShape(10.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 6.dp)
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = ink)
        Text(text, color = ink, style = Bl.type.small.copy(fontWeight = FontWeight.SemiBold, fontSize = 15.sp))
        if (trailing != null) Icon(trailing, contentDescription = null, modifier = Modifier.size(16.dp), tint = ink)
    }
}

/** A row of chips tagged [tag]: it wraps onto more lines, or scrolls sideways when [scrollable]. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ExamChipRow(tag: String, scrollable: Boolean, content: @Composable RowScope.() -> Unit) {
    // Both branches share this full-width, tagged modifier and the 8dp gap between chips.
    val m = Modifier.fillMaxWidth().testTag(tag)
    val gap = Arrangement.spacedBy(8.dp)
    // Scrolling keeps every chip on one line that can run past the edge, with its scroll position
    // remembered here; otherwise FlowRow wraps the chips onto new lines, also 8dp apart
    // vertically.
    if (scrollable) Row(m.horizontalScroll(rememberScrollState()), gap, content = content)
    else FlowRow(m, gap, Arrangement.spacedBy(8.dp), content = content)
}

/** The 32dp rounded box leading an exam row, carrying an [icon] in textMain (or [tint]). */
@Composable
fun ExamLeadIcon(icon: ImageVector, tint: Color? = null) {
    val c = Bl.colors
    // A 20dp icon centred in the 32dp box leaves 6dp on each side; a null tint falls back to
    // textMain, and the icon has no description.
    Box(
        Modifier
            .size(32.dp)
            .background(c.innerBox, RoundedCornerShape(10.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = tint ?: c.textMain)
    }
}

/** A round badge with a short [text]; emerald when [success]. */
@Composable
fun ExamLeadDot(text: String, success: Boolean = false) {
    val c = Bl.colors
    // The dot never carries an icon here; success swaps in an emeraldSoft fill and an emeraldInk
    // tint, and without success both are passed as null.
    SessionParts.Dot(
        icon = null,
        text = text,
        fill = if (success) c.emeraldSoft else null,
        tint = if (success) c.emeraldInk else null,
    )
}

/**
 * An exam list row: [lead] box, title with an optional [sub] line, and a [trailing] slot, or a
 * chevron when the row is tappable. [showDivider] draws the 1dp bottom rule. [subTag] tags the
 * sub line for tests.
 */
@Composable
fun ExamRow(
    title: String,
    sub: String? = null,
    lead: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
    showDivider: Boolean = true,
    tag: String? = null,
    subTag: String? = null,
) {
    // The row is at least 56dp tall when it is tappable and 48dp otherwise; mergeDescendants makes
    // screen readers treat the title, the sub line and the trailing slot as one element.
    val c = Bl.colors
    // The click and the rule come before the padding, so the whole row is tappable and the rule
    // spans the full width.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = if (onClick != null) 56.dp else 48.dp)
            .then(if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier)
            .then(
                if (showDivider) {
                    // y sits half a dp above the bottom, so the 1dp stroke, centred on y, ends
                    // exactly at the edge; at density 2 on a 112px row, y is 111px and the line
                    // covers 110px to 112px.
                    Modifier.drawBehind {
                        val y = size.height - 0.5.dp.toPx()
                        drawLine(c.cardBorder, Offset(0f, y), Offset(size.width, y), strokeWidth = 1.dp.toPx())
                    }
                } else {
                    Modifier
                },
            )
            .padding(horizontal = 4.dp, vertical = 8.dp)
            .semantics(mergeDescendants = true) {}
            .then(if (tag != null) Modifier.testTag(tag) else Modifier),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When lead is given it comes first, with the row's 14dp spacing between it and the text
        // column.
        if (lead != null) lead()
        // weight(1f) gives the title column all the width that lead and trailing leave.
        Column(Modifier.weight(1f)) {
            Text(title, color = c.textMain, style = ExamType.rowTitle)
            if (sub != null) {
                Text(
                    sub,
                    modifier = if (subTag != null) Modifier.testTag(subTag) else Modifier,
                    color = c.textSub,
                    style = ExamType.meta,
                )
            }
        }
        // Caller trailing content replaces the chevron.
        if (trailing != null) {
            trailing()
        } else if (onClick != null) {
            // The chevron has no description; the merged row is read through its text.
            Icon(BlIcons.chevronRight, contentDescription = null, modifier = Modifier.size(20.dp), tint = c.textSub)
        }
    }
}

/** A sheet's head: the title as a heading and a close button tagged [closeTag]. */
@Composable
fun ExamSheetHead(title: String, onClose: () -> Unit, closeTag: String? = null) {
    // The start inset is 16dp and the end inset only 6dp, so the close button sits near the right
    // edge.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 6.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            title,
            modifier = Modifier.weight(1f).semantics { heading() },
            color = Bl.colors.textMain,
            style = Bl.type.title.copy(fontSize = 18.sp, fontWeight = FontWeight.Bold, lineHeight = 29.sp),
        )
        // The close button's spoken label is a fixed string here, and the tag is added only when
        // closeTag is given.
        BlIconButton(
            BlIcons.x,
            "বন্ধ করো",
            onClose,
            if (closeTag != null) Modifier.testTag(closeTag) else Modifier,
        )
    }
}

/**
 * A selectable answer row: a radio ring, the [title] and an optional [sub] line, on a card
 * with an emerald edge when [selected].
 */
@Composable
fun ExamPick(
    title: String,
    selected: Boolean,
    onClick: () -> Unit,
    sub: String? = null,
    tag: String? = null,
) {
    val c = Bl.colors
    val shape = RoundedCornerShape(14.dp)
    // The clip comes before the background and border, so both follow the 14dp shape, and
    // selectable comes before the padding, so the whole card, padding included, takes the tap.
    // selected changes the fill, the border colour and the border width, 2dp against 1.5dp.
    // Role.RadioButton with selected lets accessibility services announce the row as a radio
    // button together with its state.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clip(shape)
            .background(if (selected) c.emeraldSoft else c.card, shape)
            .border(if (selected) 2.dp else 1.5.dp, if (selected) c.emeraldLip else c.cardBorder, shape)
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp)
            .then(if (tag != null) Modifier.testTag(tag) else Modifier),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The ring is a 2dp border on a fully rounded 20dp box; when selected, a 10dp emerald dot
        // is centred in it, 5dp from the outer edge, 3dp of which lies inside the border.
        Box(
            Modifier
                .size(20.dp)
                .border(2.dp, if (selected) c.emerald else c.emptyStroke, RoundedCornerShape(50)),
            contentAlignment = Alignment.Center,
        ) {
            if (selected) Box(Modifier.size(10.dp).background(c.emerald, RoundedCornerShape(50)))
        }
        Column(Modifier.weight(1f)) {
            Text(title, color = c.textMain, style = ExamType.rowTitle)
            if (sub != null) Text(sub, color = c.textSub, style = ExamType.meta)
        }
    }
}

/**
 * A segmented picker over [options] (value to label); the [selected] value is raised on a
 * card, none when null. [optionTag] tags each option and [optionLabel] gives its spoken label;
 * an option that is not [enabled] is faded and takes no tap.
 */
@Composable
fun <T> ExamSegmented(
    options: List<Pair<T, String>>,
    selected: T?,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
    optionTag: ((T) -> String)? = null,
    optionLabel: ((T, String) -> String)? = null,
    enabled: (T) -> Boolean = { true },
) {
    val c = Bl.colors
    // selectableGroup marks the options as one group for accessibility; the 4dp inner padding and
    // the 4dp spacing form the inset track around the options.
    Row(
        modifier
            .fillMaxWidth()
            .background(c.innerBox, RoundedCornerShape(12.dp))
            .padding(4.dp)
            .selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // An option is raised when its value equals selected by ==; a null selected raises none
        // unless an option's value is itself null, and equal values would all be raised.
        options.forEach { (value, label) ->
            val on = value == selected
            val shape = RoundedCornerShape(9.dp)
            // weight(1f) splits the track into equal columns whatever the length of each label;
            // only the raised option gets the shadow and the card face, with clip = false so the
            // 1dp shadow spreads past the 9dp shape.
            Box(
                Modifier
                    .weight(1f)
                    .heightIn(min = 44.dp)
                    .then(if (on) Modifier.shadow(1.dp, shape, clip = false).background(c.card, shape) else Modifier)
                    .selectable(selected = on, enabled = enabled(value), role = Role.Tab, onClick = { onSelect(value) })
                    .then(
                        if (optionLabel != null) {
                            // optionLabel receives the value and its visible label, and its result
                            // is set as the option's contentDescription.
                            Modifier.semantics { contentDescription = optionLabel(value, label) }
                        } else {
                            Modifier
                        },
                    )
                    .then(if (optionTag != null) Modifier.testTag(optionTag(value)) else Modifier),
                contentAlignment = Alignment.Center,
            ) {
                // The raised option stays textMain even when enabled(value) is false; only an
                // unraised disabled option fades to 45% alpha. enabled is called here and again by
                // selectable, so it should give the same answer both times.
                Text(
                    label,
                    color = if (on) c.textMain else if (enabled(value)) c.textSub else c.textSub.copy(alpha = 0.45f),
                    style = Bl.type.small.copy(fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
                )
            }
        }
    }
}

/**
 * A progress bar: an emerald [fraction] over a lighter [touchedFrac] on the innerBox track, both
 * clamped to 0..1. The bar reports the emerald fraction, and [line] as its description.
 */
@Composable
fun ExamBar(
    fraction: Float,
    touchedFrac: Float = 0f,
    height: Dp = 10.dp,
    line: String? = null,
) {
    val c = Bl.colors
    // Example: fraction 1.3 becomes 1, and -0.2 becomes 0.
    val closed = fraction.coerceIn(0f, 1f)
    // The touched share includes the closed one, so it never draws shorter than the emerald part.
    val touched = touchedFrac.coerceIn(0f, 1f).coerceAtLeast(closed)
    // Example: fraction 0.25 with touchedFrac 0.6 shows emerald over the first quarter and the
    // light fill from there to 60%; a touchedFrac of 0.1 is raised to 0.25 and hidden under the
    // emerald.
    Box(
        Modifier
            .fillMaxWidth()
            .height(height)
            .clip(RoundedCornerShape(50))
            .background(c.innerBox)
            .semantics {
                // Only the closed fraction is reported, with 0 steps, so the touched share is
                // never spoken.
                progressBarRangeInfo = ProgressBarRangeInfo(closed, 0f..1f, 0)
                if (line != null) contentDescription = line
            },
    ) {
        // Each fill is skipped at 0; the light fill is drawn first, so the emerald one paints over
        // its start.
        if (touched > 0f) {
            // fillMaxWidth takes a fraction of the track width, so 0.6 fills 60% of it.
            Box(Modifier.fillMaxHeight().fillMaxWidth(touched).clip(RoundedCornerShape(50)).background(c.emeraldSoft))
        }
        if (closed > 0f) {
            Box(Modifier.fillMaxHeight().fillMaxWidth(closed).clip(RoundedCornerShape(50)).background(c.emerald))
        }
    }
}

/** Three stats side by side: each cell is a value over its label. */
@Composable
fun ExamStat3(cells: List<Pair<String, String>>, modifier: Modifier = Modifier) {
    val c = Bl.colors
    // Each cell takes weight(1f), so the cells share the width evenly: three cells get a third
    // each and two get a half; an empty list draws an empty row.
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        cells.forEach { (value, label) ->
            Column(
                Modifier
                    .weight(1f)
                    .background(c.innerBox, RoundedCornerShape(12.dp))
                    .padding(vertical = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(value, color = c.textMain, style = ExamType.statValue)
                Text(label, color = c.textSub, style = ExamType.meta)
            }
        }
    }
}

/** The amber +N XP pill. */
@Composable
fun ExamXpPill(label: String, modifier: Modifier = Modifier) = SessionParts.XpPill(label, modifier)

/**
 * The exam's bottom action dock. With [hidden] (the app's bottom bar is hidden) the dock pads
 * itself for the navigation bars.
 */
@Composable
fun ExamFoot(
    hidden: Boolean,
    content: @Composable ColumnScope.() -> Unit,
) = SessionParts.Foot(insetNavBars = hidden, content = content)
