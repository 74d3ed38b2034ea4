package com.ixdevia.student.spike.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.motion.Motion
import com.ixdevia.student.spike.ui.motion.LocalReducedMotion
import com.ixdevia.student.spike.ui.theme.Bl
import com.ixdevia.student.spike.ui.theme.BlColors

/*
 * The tactile button primitive and the flat chip / select-row shapes.
 *
 * A tactile surface paints a face, a lip band below it, a border and an
 * optional sheen line. On press the lip collapses and, unless reduced
 * motion is on, the content moves down. Disabled surfaces drop the lip
 * and draw a dashed outline instead of the solid border.
 */

private const val DISABLED_CONTENT_ALPHA = 0.62f
val LIP_HEIGHT: Dp = 4.dp
val QUIET_LIP_HEIGHT: Dp = 3.dp
private val LIP_PRESSED = 1.5.dp
private val PRESS_TRAVEL = 2.5.dp
private val BORDER = 1.5.dp
private val SELECTED_BORDER = 2.dp
internal val ICON_GAP = 8.dp

/**
 * selected only changes the Option variant. Every other variant ignores it.
 */
fun tactileColors(c: BlColors, variant: TactileVariant, selected: Boolean = false): TactileColors =
    when (variant) {
        TactileVariant.Primary ->
            TactileColors(
                face = c.emerald,
                lip = c.emeraldLip,
                border = c.emeraldLip,
                content = c.onEmerald,
                sheen = c.sheen,
            )
        TactileVariant.Secondary ->
            TactileColors(face = c.card, lip = c.secondaryLip, border = c.cardBorder, content = c.textMain)
        TactileVariant.Quiet ->
            TactileColors(face = c.quietFace, lip = c.quietLip, border = c.quietBorder, content = c.textMain)
        TactileVariant.Danger ->
            TactileColors(
                face = c.rose,
                lip = c.dangerLip,
                border = c.dangerLip,
                content = c.onDanger,
                sheen = c.sheen,
            )
        TactileVariant.Option -> {
            if (selected) {
                // A selected option takes the emerald lip and border. The unselected option uses
                // innerBorder for both.
                TactileColors(
                    face = c.card,
                    lip = c.emeraldLip,
                    border = c.emeraldLip,
                    content = c.textMain,
                )
            } else {
                TactileColors(face = c.card, lip = c.innerBorder, border = c.innerBorder, content = c.textMain)
            }
        }
    }

/** Colors every tactile surface uses while disabled. */
fun disabledTactileColors(c: BlColors): TactileColors =
    TactileColors(face = c.disabledFace, lip = c.disabledBorder, border = c.disabledBorder, content = c.textSub)

/**
 * Quiet surfaces get the 3dp lip. All other variants use 4dp.
 */
internal fun lipHeight(variant: TactileVariant): Dp =
    if (variant == TactileVariant.Quiet) QUIET_LIP_HEIGHT else LIP_HEIGHT

/**
 * Shared tactile surface: paints the lip band, face, optional sheen and
 * border behind [content] and handles the press mechanic.
 *
 * On press the lip shrinks to at most [LIP_PRESSED] and, unless reduced
 * motion is on, the content moves down by up to [PRESS_TRAVEL]. The
 * interaction source is owned here, so callers never create one.
 *
 * While disabled the surface uses [disabledTactileColors], draws no lip and
 * a dashed outline, and treats its content per [disabledContent]: Dim
 * lowers its alpha, Tint recolors it to the content ink, Keep leaves it.
 *
 * The selected state is exposed to accessibility only for selectable,
 * radio-button and tab surfaces, or when the surface is selected.
 *
 * The content color is provided through `LocalContentColor`, so `Text`
 * and `Icon` inside [content] pick it up without restating it.
 */
@Composable
fun TactileSurface(
    onClick: () -> Unit,
    colors: TactileColors,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    selected: Boolean = false,
    radius: Dp = 16.dp,
    minHeight: Dp = 48.dp,
    role: Role = Role.Button,
    contentPadding: PaddingValues = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
    selectable: Boolean = false,
    disabledContent: DisabledContent = DisabledContent.Dim,
    depth: Dp = LIP_HEIGHT,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Remembered so the press state survives recomposition. Callers cannot pass their own source.
    val source = remember { MutableInteractionSource() }
    val isPressed by source.collectIsPressedAsState()
    val reducedMotion = LocalReducedMotion.current

    // No lip while disabled; a shallower lip while pressed.
    val lipTarget = when {
        !enabled -> 0.dp
        // Capped at depth so a pressed lip is never deeper than the resting one.
        isPressed -> LIP_PRESSED.coerceAtMost(depth)
        else -> depth
    }
    val lip by animateDpAsState(lipTarget, Motion.press(), label = "lip")

    // The content only moves down while pressed and enabled, and not at all
    // under reduced motion.
    val travelTarget = if (isPressed && enabled && !reducedMotion) {
        // Capped at depth so the content moves no further than the reserved padding. A quiet
        // surface (3dp lip) still moves the full 2.5dp.
        PRESS_TRAVEL.coerceAtMost(depth)
    } else {
        0.dp
    }
    val travel by animateDpAsState(travelTarget, Motion.press(), label = "travel")

    val shape = RoundedCornerShape(radius)
    // A selected surface gets a 2dp border instead of 1.5dp. This applies only while enabled,
    // since disabled surfaces draw the dashed outline instead.
    val borderWidth = if (selected) SELECTED_BORDER else BORDER
    // While disabled, the passed colors are ignored and the theme's disabled colors are used.
    val surfaceColors = if (enabled) colors else disabledTactileColors(Bl.colors)

    val selectableSemantics = exposesSelection(role, selectable)
    // The selected state is set only for exposing roles or when true. A plain button therefore
    // reports no selected state at all rather than selected = false.
    val selectedSemantics: SemanticsPropertyReceiver.() -> Unit =
        remember(selectableSemantics, selected) {
            {
                if (selectableSemantics || selected) {
                    this.selected = selected
                }
            }
        }

    val contentModifier = if (enabled) {
        Modifier
    } else {
        when (disabledContent) {
            DisabledContent.Dim -> Modifier.alpha(DISABLED_CONTENT_ALPHA)
            DisabledContent.Tint -> Modifier.tintContent(surfaceColors.content)
            DisabledContent.Keep -> Modifier
        }
    }

    Box(
        modifier = modifier
            .semantics(properties = selectedSemantics)
            .clickable(
                interactionSource = source,
                // The surface draws its own press feedback.
                indication = null,
                enabled = enabled,
                role = role,
                onClick = onClick,
            )
            // Reserves the lip's space below the face so the surface's size
            // never changes while pressed.
            .padding(bottom = depth),
        contentAlignment = Alignment.TopStart,
    ) {
        // The offset comes before drawBehind and border, so the face, sheen and border all move
        // with the content.
        Column(
            modifier = Modifier
                .offset { IntOffset(0, travel.roundToPx()) }
                .drawBehind {
                    val radiusPx = radius.toPx()
                    // Lip band: drawn shifted down by the lip depth, so it
                    // shows below the face.
                    if (lip > 0.dp) {
                        drawRoundRect(
                            color = surfaceColors.lip,
                            topLeft = Offset(0f, lip.toPx()),
                            size = size,
                            cornerRadius = CornerRadius(radiusPx),
                        )
                    }

                    drawRoundRect(color = surfaceColors.face, cornerRadius = CornerRadius(radiusPx))

                    // The sheen sits 1.5dp + 2.5dp = 4dp below the top edge, clear of the border
                    // stroke.
                    val inset = BORDER.toPx() + 2.5.dp.toPx()
                    surfaceColors.sheen?.let { sheen ->
                        // Sheen line near the top, kept clear of the rounded
                        // corners and skipped when the surface is too narrow.
                        val clip = radiusPx.coerceAtLeast(8.dp.toPx())
                        if (size.width > clip * 2) {
                            drawLine(
                                color = sheen,
                                start = Offset(clip, inset),
                                end = Offset(size.width - clip, inset),
                                strokeWidth = 2.dp.toPx(),
                                cap = StrokeCap.Round,
                            )
                        }
                    }

                    if (!enabled) {
                        // Dashed outline, inset by half the stroke so it stays
                        // inside the bounds.
                        val strokePx = BORDER.toPx()
                        val half = strokePx / 2
                        drawRoundRect(
                            color = surfaceColors.border,
                            topLeft = Offset(half, half),
                            size = Size(size.width - strokePx, size.height - strokePx),
                            cornerRadius = CornerRadius(radiusPx - half),
                            style = Stroke(
                                width = strokePx,
                                pathEffect = PathEffect.dashPathEffect(
                                    floatArrayOf(5.dp.toPx(), 4.dp.toPx()),
                                ),
                            ),
                        )
                    }
                }
                .then(
                    // Disabled surfaces get the dashed outline above instead.
                    if (enabled) {
                        Modifier.border(borderWidth, surfaceColors.border, shape)
                    } else {
                        Modifier
                    },
                )
                .heightIn(min = minHeight)
                .fillMaxWidth()
                .padding(contentPadding)
                .then(contentModifier),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CompositionLocalProvider(LocalContentColor provides surfaceColors.content) {
                content()
            }
        }
    }
}

/** Recolors everything the content draws to [ink], keeping its alpha. */
private fun Modifier.tintContent(ink: Color) = this
    .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
    .drawWithContent {
        drawContent()
        // Drawn after the content. SrcIn keeps the content's coverage and replaces its color with
        // ink.
        drawRect(color = ink, blendMode = BlendMode.SrcIn)
    }

/**
 * Whether a surface reports its selected state to accessibility:
 * explicitly selectable surfaces, radio buttons and tabs.
 */
internal fun exposesSelection(role: Role, selectable: Boolean): Boolean =
    selectable || role == Role.RadioButton || role == Role.Tab

/**
 * A [TactileSurface] with a label, an optional sub-label and an optional
 * leading icon. [testTag] is attached as a test tag when given; [iconInk]
 * overrides the icon color while enabled.
 */
@Composable
fun TactileButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: TactileVariant = TactileVariant.Primary,
    enabled: Boolean = true,
    leadingIcon: ImageVector? = null,
    subLabel: String? = null,
    testTag: String? = null,
    iconInk: Color? = null,
) {
    TactileButtonImpl(
        text = text,
        onClick = onClick,
        modifier = modifier,
        variant = variant,
        enabled = enabled,
        leadingIcon = leadingIcon,
        subLabel = subLabel,
        testTag = testTag,
        iconInk = iconInk,
    )
}

@Composable
fun TactileButtonImpl(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: TactileVariant = TactileVariant.Primary,
    enabled: Boolean = true,
    leadingIcon: ImageVector? = null,
    subLabel: String? = null,
    testTag: String? = null,
    selected: Boolean = false,
    ink: Color? = null,
    contentDescription: String? = null,
    selectable: Boolean = false,
    iconInk: Color? = null,
) {
    val colors = tactileColors(Bl.colors, variant, selected)
    // textSub matches the content color of disabledTactileColors. The ink and iconInk overrides
    // apply only while enabled.
    val baseInk = if (enabled) colors.content else Bl.colors.textSub
    val labelInk = if (enabled && ink != null) ink else baseInk
    // Without iconInk the icon follows the label's ink, including a caller-supplied ink.
    val glyphInk = if (enabled && iconInk != null) iconInk else labelInk
    val quiet = variant == TactileVariant.Quiet
    // Primary buttons are 4dp taller than the other variants.
    val height = if (variant == TactileVariant.Primary) 52.dp else 48.dp
    val lipDepth = lipHeight(variant)

    val withTag = if (testTag != null) modifier.testTag(testTag) else modifier
    var surfaceModifier = withTag
    if (contentDescription != null) {
        surfaceModifier = surfaceModifier.semantics { this.contentDescription = contentDescription }
    }

    TactileSurface(
        onClick = onClick,
        colors = colors,
        modifier = surfaceModifier,
        enabled = enabled,
        selected = selected,
        minHeight = height,
        selectable = selectable,
        disabledContent = DisabledContent.Keep,
        depth = lipDepth,
    ) {
        val icon: (@Composable () -> Unit)? =
            leadingIcon?.let { glyph ->
                {
                    Icon(
                        imageVector = glyph,
                        contentDescription = null,
                        modifier = Modifier.size(scaledIconSize(18.dp)),
                        tint = glyphInk,
                    )
                }
            }

        IconLabelRow(
            icon = icon,
            label = {
                if (subLabel == null) {
                    Text(text = text, color = labelInk, style = Bl.type.button, maxLines = 1)
                } else {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(text = text, color = labelInk, style = Bl.type.button, maxLines = 1)
                        // The sub-label always uses the variant's own ink, never the ink override.
                        Text(text = subLabel, color = baseInk, style = Bl.type.small, maxLines = 1)
                    }
                }
            },
        )
    }
}

/**
 * Icon and label side by side, [ICON_GAP] apart and vertically centered.
 * Without an [icon] only the label is composed.
 */
@Composable
private fun IconLabelRow(icon: (@Composable () -> Unit)?, label: @Composable () -> Unit) {
    if (icon == null) {
        label()
        return
    }
    Layout(
        contents = listOf(icon, label),
        measurePolicy = remember {
            MultiContentMeasurePolicy { measurables, constraints ->
                val loose = constraints.copy(minWidth = 0, minHeight = 0)
                val gap = ICON_GAP.roundToPx()
                val iconPlaceables = measurables[0].map { it.measure(loose) }
                val iconWidth = iconPlaceables.maxOfOrNull { it.width } ?: 0
                // The label's single-line width is taken from its max intrinsic width, so a label
                // that would wrap counts at its full unwrapped length.
                val labelOneLineWidth = measurables[1].maxOfOrNull { it.maxIntrinsicWidth(loose.maxHeight) } ?: 0
                // The icon is left out when it would not leave the label room for one line.
                val showIcon = !constraints.hasBoundedWidth ||
                    leadingIconFits(constraints.maxWidth, iconWidth, gap, labelOneLineWidth)
                // Example: maxWidth 200px, icon 18px, gap 8px and a 180px label need 206px, so the
                // icon is dropped and the label gets all 200px.
                val iconSpace = if (showIcon) iconWidth + gap else 0
                val labelConstraints = if (constraints.hasBoundedWidth) {
                    // Kept at zero or above, because a negative maxWidth is not a valid constraint
                    // when the width is narrower than the icon space.
                    loose.copy(maxWidth = (constraints.maxWidth - iconSpace).coerceAtLeast(0))
                } else {
                    loose
                }
                val labelPlaceables = measurables[1].map { it.measure(labelConstraints) }
                val labelWidth = labelPlaceables.maxOfOrNull { it.width } ?: 0
                // A hidden icon adds no height, so the row is only as tall as the label.
                val iconHeight = if (showIcon) (iconPlaceables.maxOfOrNull { it.height } ?: 0) else 0
                val labelHeight = labelPlaceables.maxOfOrNull { it.height } ?: 0
                val width = (iconSpace + labelWidth).coerceIn(constraints.minWidth, constraints.maxWidth)
                val height = maxOf(iconHeight, labelHeight).coerceIn(constraints.minHeight, constraints.maxHeight)
                layout(width, height) {
                    // Centers the icon and label as one group. Any width added by the minWidth
                    // coercion is split evenly on both sides.
                    val startX = (width - iconSpace - labelWidth) / 2
                    if (showIcon) {
                        iconPlaceables.forEach { it.placeRelative(startX, (height - it.height) / 2) }
                    }
                    labelPlaceables.forEach { it.placeRelative(startX + iconSpace, (height - it.height) / 2) }
                }
            }
        },
    )
}

/**
 * Flat pill chip without a lip. Selected chips show a check mark in place
 * of [icon]. Without [onClick] the chip is not interactive; with it, the
 * chip is selectable and gets the minimum interactive size.
 */
@Composable
fun FlatChip(
    text: String,
    selected: Boolean,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    role: Role = Role.Checkbox,
    testTag: String? = null,
) {
    val c = Bl.colors
    // An int of 50 is a percentage of the smaller side, which gives full pill ends at any height.
    val shape = RoundedCornerShape(50)
    val fill = if (selected) c.emeraldSoft else c.card
    val ink = if (enabled) c.textMain else c.textSub
    val border = if (selected) SELECTED_BORDER else BORDER
    val borderColor = if (selected) c.emeraldLip else c.chipBorder

    val body = modifier
        .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
        .then(
            if (onClick != null) {
                // Applied outside the visual Row. The touch target grows to the minimum size while
                // the Box keeps the 36dp pill centered inside it.
                Modifier.minimumInteractiveComponentSize()
                    .selectable(selected = selected, enabled = enabled, role = role, onClick = onClick)
            } else {
                Modifier
            },
        )

    Box(modifier = body, contentAlignment = Alignment.Center) {
        Row(
            modifier = Modifier
                .heightIn(min = 36.dp)
                .background(fill, shape)
                .border(border, borderColor, shape)
                .padding(horizontal = 14.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // When selected, the check mark replaces the caller's icon rather than being added
            // beside it.
            val glyph = if (selected) BlIcons.check else icon
            if (glyph != null) {
                // The check mark uses emeraldInk even when the chip is disabled. Only an
                // unselected icon follows the disabled ink.
                val mark = if (selected) c.emeraldInk else ink
                Icon(glyph, contentDescription = null, modifier = Modifier.size(scaledIconSize(16.dp)), tint = mark)
                Spacer(Modifier.width(6.dp))
            }
            Text(
                text = text,
                color = ink,
                style = Bl.type.small,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            )
        }
    }
}

/**
 * Full-width toggle row: a [CheckBoxMark], then [content] in the remaining
 * width, then an optional [trailing] slot. [testTag], when given, is
 * attached to the row.
 */
@Composable
fun FlatSelectRow(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    testTag: String? = null,
    trailing: (@Composable () -> Unit)? = null,
    content: @Composable RowScope.() -> Unit,
) {
    val c = Bl.colors
    val shape = RoundedCornerShape(12.dp)
    val fill = if (checked) c.emeraldSoft else c.card
    val borderWidth = 1.dp
    val border = if (checked) c.emerald.copy(alpha = 0.45f) else c.cardBorder
    val rowTestTag = if (testTag != null) Modifier.testTag(testTag) else Modifier
    Row(
        modifier = modifier.fillMaxWidth().then(rowTestTag)
            .heightIn(min = 48.dp)
            .background(fill, shape)
            .border(width = borderWidth, color = border, shape = shape)
            .toggleable(value = checked, enabled = enabled, role = Role.Checkbox, onValueChange = onCheckedChange)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CheckBoxMark(checked = checked, enabled = enabled)
        Spacer(Modifier.width(12.dp))
        // The weight makes the content take all remaining width, which pushes trailing to the end
        // of the row.
        Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) { content() }
        if (trailing != null) {
            Spacer(Modifier.width(8.dp))
            trailing()
        }
    }
}

/**
 * 22dp check box with 6dp corners and a check mark when [checked]. A
 * checked but disabled box uses the neutral stroke color as its fill.
 */
@Composable
fun CheckBoxMark(checked: Boolean, modifier: Modifier = Modifier, enabled: Boolean = true) {
    val c = Bl.colors
    val shape = RoundedCornerShape(6.dp)
    val fill = when {
        !checked -> c.card
        // A checked but disabled box is filled with the neutral stroke color. The check itself is
        // still tinted onEmerald.
        !enabled -> c.emptyStroke
        else -> c.emerald
    }
    Box(
        modifier = modifier.size(22.dp).background(fill, shape)
            .border(1.5.dp, if (checked && enabled) c.emeraldLip else c.emptyStroke, shape),
        contentAlignment = Alignment.Center,
    ) {
        if (checked) Icon(BlIcons.check, null, tint = c.onEmerald, modifier = Modifier.size(16.dp))
    }
}

internal fun leadingIconFits(
    maxWidth: Int,
    iconWidth: Int,
    gap: Int,
    labelOneLineWidth: Int,
): Boolean = iconWidth + gap + labelOneLineWidth <= maxWidth
