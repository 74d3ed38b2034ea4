package com.ixdevia.student.spike.ui.clean

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixdevia.student.spike.ui.ContentWidth
import com.ixdevia.student.spike.ui.DisabledContent
import com.ixdevia.student.spike.ui.TactileColors
import com.ixdevia.student.spike.ui.TactileSurface
import com.ixdevia.student.spike.ui.motion.LocalReducedMotion
import com.ixdevia.student.spike.ui.theme.Bl
import com.ixdevia.student.spike.ui.theme.BlColors
import com.ixdevia.student.spike.ui.theme.darken

/**
 * Session parts -- the small building blocks shared by the session screens: a tactile
 * CTA, progress bar, caption eyebrow, 2-across answer row, bottom action dock, hero
 * card with title and meta line, round dot, list row, quiet link, XP pill, tag chip
 * and ruled note.
 */
object SessionParts {

    /** How much the CTA lip is darkened relative to its face. */
    private const val LIP_DARKEN = 0.22f

    /** Standard CTA face height. */
    val CTA_HEIGHT = 54.dp

    /** The primary emerald CTA palette: emeraldLip face with a darkened lip. */
    fun ctaColors(c: BlColors): TactileColors {
        // The lip is the face color darkened by LIP_DARKEN (0.22f). The border reuses the same lip
        // color, so the CTA's outline shows its lip shade instead of a separate tone.
        val lip = c.emeraldLip.darken(LIP_DARKEN)
        return TactileColors(
            face = c.emeraldLip,
            lip = lip,
            border = lip,
            content = if (c.dark) c.textMain else Color.White,
        )
    }
    /**
     * Unlike the emerald palette, nothing is darkened here: the lip and border colors come straight
     * from the theme.
     */
    fun quietColors(c: BlColors) = TactileColors(
        face = c.card,
        lip = c.secondaryLip,
        border = c.cardBorder,
        content = c.textMain,
    )

    // -------- CTA (stacked 3D face) --------

    /**
     * Full-width tactile CTA: 16.dp corners, [CTA_HEIGHT] tall, emerald palette.
     *
     * @param quiet    secondary styling: card face and secondary lip.
     * @param strong   when false the CTA is disabled (its content is kept visible)
     *                 and the text goes `textSub`.
     * @param icon     optional leading icon.
     */
    @Composable
    fun Cta(
        text: String,
        onClick: () -> Unit,
        modifier: Modifier = Modifier,
        quiet: Boolean = false,
        strong: Boolean = true,
        icon: ImageVector? = null,
        testTag: String? = null,
        contentDescription: String? = null,
    ) {
        val c = Bl.colors
        // Quiet takes precedence over the emerald palette. Strong only decides enabled state and
        // text color, not the palette.
        val tag = if (quiet) quietColors(c) else ctaColors(c)
        // Strong text = the palette's own content color; weak text grays.
        val content = if (strong) tag.content else c.textSub
        // enabled follows strong. With DisabledContent.Keep, a weak CTA keeps its content and only
        // the text and icon color switch to textSub. The optional description is added on the
        // surface without merging children.
        TactileSurface(
            onClick = onClick,
            colors = tag,
            modifier = modifier
                .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
                .then(if (contentDescription != null)
                    Modifier.semantics(mergeDescendants = false) { this.contentDescription = contentDescription }
                else Modifier),
            enabled = strong,
            radius = 16.dp,
            minHeight = CTA_HEIGHT,
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
            disabledContent = DisabledContent.Keep,
        ) {
            // The icon has no description, so only the text labels the CTA for accessibility.
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (icon != null) {
                    Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = content)
                    Spacer(Modifier.width(8.dp))
                }
                // Icon and text share the one content color, so a disabled CTA grays both
                // together.
                Text(text, color = content, style = Bl.type.label.copy(fontWeight = FontWeight.Bold))
            }
        }
    }

    // -------- Progress bar (thin green on a calm track) --------

    /**
     * Session progress bar: emerald fill on an `innerBox` track.
     * [progress] is clamped 0..1; the fill width animates, reduced-motion aware.
     * The bar exposes its progress range to accessibility services, plus the
     * caller's optional [contentDescription].
     */
    @Composable
    fun ProgressBar(
        progress: Float,
        modifier: Modifier = Modifier,
        height: Dp = 10.dp,
        contentDescription: String? = null,
    ) {
        val c = Bl.colors
        val reduced = LocalReducedMotion.current
        // The target is clamped before animating, so 1.4f animates to 1f and -0.2f to 0f. With
        // reduced motion, tween(0) makes the fill jump straight to the new width instead of taking
        // 400 ms.
        val animated by animateFloatAsState(
            targetValue = progress.coerceIn(0f, 1f),
            animationSpec = if (reduced) tween(0) else tween(400),
            label = "session-bar",
        )
        // RoundedCornerShape(50) is 50 percent of the height, which gives fully round ends. The
        // fill is clipped the same way, so its leading edge stays round at every width.
        Box(
            modifier
                .height(height)
                .clip(RoundedCornerShape(50))
                .background(c.innerBox)
                .semantics(mergeDescendants = false) {
                    // Accessibility gets the clamped target value, not the animated one, so
                    // TalkBack reads the final progress while the fill is still moving. Zero steps
                    // marks the range as continuous.
                    progressBarRangeInfo = ProgressBarRangeInfo(progress.coerceIn(0f, 1f), 0f..1f, 0)
                    if (contentDescription != null) this.contentDescription = contentDescription
                },
        ) {
            // At 0 the fill box is not composed at all, so an empty bar shows only the track.
            if (animated > 0f) {
                Box(
                    Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(animated)
                        .clip(RoundedCornerShape(50))
                        .background(c.emerald),
                )
            }
        }
    }

    // -------- Eyebrow (small caption above a question) --------

    /**
     * Small optional icon + `type.small`, weight 600, `emeraldInk` -- the inline caption
     * above an exercise question. The text carries `heading()` semantics so TalkBack
     * users can reach it by heading navigation, plus an optional [testTag].
     */
    @Composable
    fun Eyebrow(icon: ImageVector?, text: String, modifier: Modifier = Modifier, testTag: String? = null) {
        val c = Bl.colors
        Row(modifier, verticalAlignment = Alignment.CenterVertically) {
            if (icon != null) {
                Icon(icon, null, Modifier.size(16.dp), tint = c.emeraldInk)
                Spacer(Modifier.width(6.dp))
            }
            // heading() and the testTag are on the Text itself, not on the Row, so a test finds
            // the caption text node.
            Text(
                text,
                color = c.emeraldInk,
                style = Bl.type.small.copy(fontWeight = FontWeight.SemiBold),
                modifier = Modifier.semantics { heading() }
                    .then(if (testTag != null) Modifier.testTag(testTag) else Modifier),
            )
        }
    }

    // -------- 2-across answer row --------

    /**
     * Answer cards side by side in a selectable group:
     *  - unselected: `card` face, `cardBorder` 1.5dp edge, `textMain` text
     *  - selected:   `skySoft` face, `sky` 2dp edge, `skyInk` text
     *
     * Corner radius 12.dp, tap targets at least 44.dp tall.
     * One card per entry of [labels].
     */
    @Composable
    fun ChoicePair(
        labels: List<String>,
        selected: Int?,
        onSelect: (option: Int) -> Unit,
        tags: List<String?>,
        groupLabel: String,
        modifier: Modifier = Modifier,
        subtitles: List<String?> = labels.map { null },
    ) {
        val c = Bl.colors
        // The selectable group plus groupLabel lets TalkBack announce the cards as one labeled set
        // of radio choices.
        Row(
            modifier.fillMaxWidth().then(
                Modifier.selectableGroup()
                    .semantics(mergeDescendants = false) { contentDescription = groupLabel },
            ),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Tags and subtitles are read with getOrNull, so shorter lists simply leave later
            // cards untagged or undescribed. A null or out-of-range selected leaves every card
            // unselected.
            labels.forEachIndexed { i, label ->
                val on = selected == i
                // Clip comes before background and border, and selectable comes after them, so the
                // ripple stays inside the 12.dp corners. Padding comes after selectable, so the
                // whole card, padding included, is the tap target.
                val shape = RoundedCornerShape(12.dp)
                // A radio role on every choice, an optional testTag, and an optional
                // spoken description for TalkBack.
                Box(
                    Modifier
                        .weight(1f)
                        .heightIn(min = 44.dp)
                        .clip(shape)
                        .background(if (on) c.skySoft else c.card, shape)
                        .border(
                            width = if (on) 2.dp else 1.5.dp,
                            color = if (on) c.sky else c.cardBorder,
                            shape = shape,
                        )
                        .selectable(selected = on, role = Role.RadioButton, onClick = { onSelect(i) })
                        .then(
                            subtitles.getOrNull(i)?.let { spoken ->
                                Modifier.semantics(mergeDescendants = false) { contentDescription = spoken }
                            } ?: Modifier,
                        )
                        .padding(horizontal = 10.dp, vertical = 6.dp)
                        .then(tags.getOrNull(i)?.let { Modifier.testTag(it) } ?: Modifier),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        label,
                        color = if (on) c.skyInk else c.textMain,
                        style = Bl.type.label.copy(fontWeight = FontWeight.SemiBold),
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }

    // -------- Foot -- flat action dock --------

    /**
     * Bottom action dock: flat, full width, `canvas` body with a 1.dp `cardBorder`
     * top rule. Padding 16.dp horizontal, 12.dp top, 16.dp bottom; the [content]
     * is laid out inside [ContentWidth]. With [insetNavBars] (the default) the dock
     * pads itself for the navigation bars; pass false when a parent already does.
     */
    @Composable
    fun Foot(
        modifier: Modifier = Modifier,
        insetNavBars: Boolean = true,
        content: @Composable ColumnScope.() -> Unit,
    ) {
        val c = Bl.colors
        // The background is set before the insets padding, so canvas also fills the navigation-bar
        // area. The 16.dp bottom padding is measured above that inset.
        Column(
            modifier
                .fillMaxWidth()
                .background(c.canvas)
                .drawBehind {
                    // A line stroke is centered on y = 0, so only the lower half of the 1dp rule
                    // falls inside the dock. It is drawn behind before the insets padding, so it
                    // sits at the dock's top edge.
                    drawLine(
                        c.cardBorder, Offset(0f, 0f), Offset(size.width, 0f),
                        strokeWidth = 1.dp.toPx(),
                    )
                }
                .then(if (insetNavBars) Modifier.windowInsetsPadding(WindowInsets.navigationBars) else Modifier)
                .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Callers' content is placed inside ContentWidth, not directly in the full-width dock.
            ContentWidth { content() }
        }
    }

    // -------- Hero -- the identity block --------

    /**
     * Hero: `card` face + 1.dp `cardBorder` edge, 20.dp corners, 16.dp padding,
     * 12.dp spacing between children; [centered] centers them horizontally.
     */
    @Composable
    fun Hero(
        modifier: Modifier = Modifier,
        centered: Boolean = false,
        content: @Composable ColumnScope.() -> Unit,
    ) {
        val c = Bl.colors
        val shape = RoundedCornerShape(20.dp)
        Column(
            modifier
                .fillMaxWidth()
                .background(c.card, shape)
                .border(1.dp, c.cardBorder, shape)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = if (centered) Alignment.CenterHorizontally else Alignment.Start,
            content = content,
        )
    }

    /** The hero title line -- 20.sp / lineHeight 32.sp, bold, textMain. It carries
     *  `heading()` semantics so TalkBack users can find it via heading navigation. */
    @Composable
    fun HeroTitle(text: String, modifier: Modifier = Modifier, centered: Boolean = false) {
        // The title style is overridden to 20.sp size and a 32.sp line height. The heading
        // semantics sit on the caller's modifier.
        Text(
            text,
            modifier = modifier.semantics { heading() },
            color = Bl.colors.textMain,
            style = Bl.type.title.copy(fontSize = 20.sp, fontWeight = FontWeight.Bold, lineHeight = 32.sp),
            textAlign = if (centered) TextAlign.Center else TextAlign.Start,
        )
    }

    /** Hero secondary line -- type.small in textSub. */
    @Composable
    fun Meta(text: String, modifier: Modifier = Modifier, centered: Boolean = false) {
        Text(
            text,
            modifier = modifier,
            color = Bl.colors.textSub,
            style = Bl.type.small,
            textAlign = if (centered) TextAlign.Center else TextAlign.Start,
        )
    }

    // -------- Dot -- the little round badge --------

    /**
     * Round badge of [size] (default 32.dp) on `innerBox` (override [fill]).
     * Shows a 16.dp [icon] glyph, or else a short [text] label, in `textSub`
     * (override [tint]).
     */
    @Composable
    fun Dot(
        icon: ImageVector?,
        modifier: Modifier = Modifier,
        text: String? = null,
        fill: Color? = null,
        tint: Color? = null,
        size: Dp = 32.dp,
    ) {
        val c = Bl.colors
        Box(
            modifier
                .size(size)
                .clip(CircleShape)
                .background(fill ?: c.innerBox),
            contentAlignment = Alignment.Center,
        ) {
            // If both icon and text are given, only the icon is shown. If neither is given, the
            // badge is an empty circle.
            when {
                icon != null -> Icon(
                    icon, contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = tint ?: c.textSub,
                )
                text != null -> Text(
                    text,
                    color = tint ?: c.textSub,
                    style = Bl.type.small.copy(fontWeight = FontWeight.Bold),
                )
            }
        }
    }

    // -------- ListRow -- the settings-style row --------

    /**
     * One list row: [title] with optional [subtitle] in `textSub`, plus optional
     * [leading]/[trailing] slots. A non-null [onClick] makes the row clickable as a
     * button and raises its minimum height from 48.dp to 56.dp. [divider] draws a
     * 1.dp `cardBorder` bottom rule and is on by default. The row merges its
     * descendants' semantics into one unit.
     */
    @Composable
    fun ListRow(
        title: String,
        modifier: Modifier = Modifier,
        subtitle: String? = null,
        leading: (@Composable () -> Unit)? = null,
        trailing: (@Composable RowScope.() -> Unit)? = null,
        divider: Boolean = true,
        onClick: (() -> Unit)? = null,
        testTag: String? = null,
    ) {
        val c = Bl.colors
        // Clickable comes before heightIn and padding, so the whole row, padding included,
        // responds to taps. The divider is drawn at the row's full bottom edge, and half of its
        // 1dp stroke falls below the row.
        Row(
            modifier
                .fillMaxWidth()
                .then(if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier)
                .then(if (divider) Modifier.drawBehind {
                    drawLine(
                        c.cardBorder,
                        start = Offset(0f, size.height),
                        end = Offset(size.width, size.height),
                        strokeWidth = 1.dp.toPx(),
                    )
                } else Modifier)
                .heightIn(min = if (onClick != null) 56.dp else 48.dp)
                .padding(horizontal = 4.dp, vertical = 8.dp)
                // mergeDescendants makes the row a single announced unit.
                .semantics(mergeDescendants = true) {}
                .then(if (testTag != null) Modifier.testTag(testTag) else Modifier),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (leading != null) {
                leading()
                Spacer(Modifier.width(14.dp))
            }
            // The text column takes all remaining width, which pushes trailing content to the end.
            Column(Modifier.weight(1f)) {
                Text(title, color = c.textMain, style = Bl.type.label.copy(fontWeight = FontWeight.SemiBold))
                if (subtitle != null) Text(subtitle, color = c.textSub, style = Bl.type.small)
            }
            if (trailing != null) {
                // Trailing is wrapped in its own Row so its RowScope children are vertically
                // centered together.
                Row(verticalAlignment = Alignment.CenterVertically, content = trailing)
            }
        }
    }

    // -------- QuietLink -- the small quiet word link --------

    /**
     * A small quiet text link: `skyInk` text at `type.small`, 15.sp, weight 600, with
     * an optional leading 16.dp [icon]. At least 44.dp tall, clipped to a 10.dp
     * radius for the click indication.
     */
    @Composable
    fun QuietLink(
        text: String,
        onClick: () -> Unit,
        modifier: Modifier = Modifier,
        icon: ImageVector? = null,
        testTag: String? = null,
        contentDescription: String? = null,
    ) {
        val c = Bl.colors
        // The link is announced as a single button with its description (or its text).
        Row(
            modifier
                .heightIn(min = 44.dp)
                .clip(RoundedCornerShape(10.dp))
                .clickable(role = Role.Button, onClick = onClick)
                .padding(horizontal = 6.dp)
                .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
                .clearAndSetSemantics {
                    // The children's semantics are replaced. A null contentDescription falls back
                    // to the visible text, and the button role is set again here.
                    this.contentDescription = contentDescription ?: text
                    role = Role.Button
                },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (icon != null) {
                Icon(
                    icon, contentDescription = null,
                    modifier = Modifier.size(size = 16.dp),
                    tint = c.skyInk,
                )
                Spacer(Modifier.width(6.dp))
            }
            Text(text, color = c.skyInk, style = Bl.type.small.copy(fontWeight = FontWeight.SemiBold, fontSize = 15.sp))
        }
    }

    // -------- +N XP pill --------

    @Composable
    fun XpPill(text: String, modifier: Modifier = Modifier) {
        val c = Bl.colors
        // Clip and background come before the padding, so the amber pill extends under the 12.dp
        // by 2.dp padding. The caller supplies the full label text.
        Text(
            text,
            modifier = modifier.clip(RoundedCornerShape(50))
                .background(c.amberSoft)
                .padding(horizontal = 12.dp, vertical = 2.dp),
            color = c.amberInk,
            style = Bl.type.small.copy(fontWeight = FontWeight.Bold),
        )
    }

    // -------- Tag chip --------

    /**
     * A compact tag chip: type.small semibold in textSub on an innerBox pill.
     * [fill]/[textColor] override the colors. Limited to one line.
     */
    @Composable
    fun Tag(text: String, modifier: Modifier = Modifier, fill: Color? = null, textColor: Color? = null) {
        val c = Bl.colors
        // The tag is limited to one line, so a long tag is cut instead of wrapping.
        Text(
            text,
            modifier = modifier
                .clip(RoundedCornerShape(50))
                .background(fill ?: c.innerBox)
                .padding(horizontal = 10.dp, vertical = 1.dp),
            color = textColor ?: c.textSub,
            style = Bl.type.small.copy(fontWeight = FontWeight.SemiBold),
            maxLines = 1,
        )
    }

    // -------- RuledNote (amber rule) --------

    /**
     * A left-ruled note: a 3.dp vertical [color] rule (default amber) along the left
     * edge, 13.dp start inset, 4.dp vertical padding and 4.dp gap between children.
     */
    @Composable
    fun RuledNote(
        modifier: Modifier = Modifier,
        color: Color? = null,
        content: @Composable ColumnScope.() -> Unit,
    ) {
        val c = Bl.colors
        val rule = color ?: c.amber
        // The rule is drawn behind the content, and the start padding keeps children clear of it.
        Column(
            modifier
                .fillMaxWidth()
                .drawBehind {
                    // The stroke is centered on x = 1.5dp, so 3dp of width covers 0..3dp and stays
                    // inside the left edge. Content starts at 13dp, which leaves a 10dp gap after
                    // the rule.
                    drawLine(
                        rule,
                        start = Offset(1.5.dp.toPx(), 0f),
                        end = Offset(1.5.dp.toPx(), size.height),
                        strokeWidth = 3.dp.toPx(),
                    )
                }
                .padding(start = 13.dp, top = 4.dp, bottom = 4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }

}
