/*
 * Shared Compose building blocks for the clean screens: a heading title, labels, muted helper
 * lines, list rows with a leading box, CTAs, a segmented picker, a bordered single-line input and
 * its send button. Every composable reads the theme through Bl.colors and Bl.type at composition
 * time. CleanRow, CleanCta and SendButton also take their button palette from cleanInk, whose
 * text-on-button color is textMain in dark themes and the card color otherwise. Test tags are
 * appended only when a non-null tag is passed. The CTA and the send button hand press handling,
 * enabled state and depth to TactileSurface.
 */
package com.ixdevia.student.spike.ui.clean

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdevia.student.spike.ui.DisabledContent
import com.ixdevia.student.spike.ui.IconWord
import com.ixdevia.student.spike.ui.TactileColors
import com.ixdevia.student.spike.ui.TactileSurface
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.theme.Bl
import com.ixdevia.student.spike.ui.theme.BlColors
import com.ixdevia.student.spike.ui.theme.darken

// === Ink ====================================================================

/** Derives the clean palette (button, its darker lip, text on the button, faint stroke) from the theme colors. */
fun cleanInk(c: BlColors): CleanInk = CleanInk(
    c.emeraldLip,
    c.emeraldLip.darken(0.2f),
    if (c.dark) c.textMain else c.card,
    c.emptyStroke,
)

// === Type ===================================================================

/** A screen title: 18sp bold type, marked as a heading. */
@Composable
fun CleanTitle(text: String, modifier: Modifier = Modifier, testTag: String? = null) {
    // The theme's title style is copied and only size, weight and line height are overridden, so
    // theme changes to its other properties still apply here. The heading semantics let screen
    // readers jump between titles.
    Text(
        text = text,
        modifier = modifier
            .semantics { heading() }
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier),
        style = Bl.type.title.copy(
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 29.sp,
        ),
        color = Bl.colors.textMain,
    )
}

/** A field or group label in bold, muted small type. */
@Composable
fun CleanLabel(text: String, modifier: Modifier = Modifier) {
    // The 30dp minimum sits outside the 3dp vertical padding, so the whole label is at least 30dp
    // tall and the text area at least 24dp.
    Text(
        text = text,
        modifier = modifier
            .heightIn(min = 30.dp)
            .padding(vertical = 3.dp),
        style = Bl.type.small,
        fontWeight = FontWeight.Bold,
        color = Bl.colors.textSub,
    )
}

// === Small content blocks ===================================================

/** Muted helper copy with an optional small 16dp icon, at least 24dp tall. */
@Composable
fun GreyLine(
    text: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    testTag: String? = null,
) {
    val colors = Bl.colors
    // The empty semantics block with mergeDescendants folds the icon and text into one
    // accessibility node. Because the icon has no description, the line is announced as its text
    // alone.
    Row(
        modifier = modifier
            .heightIn(min = 24.dp)
            .semantics(mergeDescendants = true) {}
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon slot is left out entirely when no icon is given, so the text starts at the
        // row's edge with no 6dp gap before it.
        if (icon != null) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = colors.textSub,
            )
        }
        Text(text = text, style = Bl.type.small, color = colors.textSub)
    }
}

/** The leading box of a clean list row: an icon on a filled box, or a short label in an outlined one. */
@Composable
fun RowLead(icon: ImageVector? = null, label: String? = null) {
    val colors = Bl.colors
    val shape = RoundedCornerShape(10.dp)
    // Only the icon decides the style: an icon gives a filled box and no icon gives an outlined
    // one. If both are passed, the label is never shown. If neither is passed, an empty outlined
    // 32dp box is drawn.
    Box(
        modifier = Modifier
            .size(32.dp)
            .then(
                if (icon != null) Modifier.background(colors.innerBox, shape)
                else Modifier.border(1.5.dp, colors.chipBorder, shape)
            ),
        contentAlignment = Alignment.Center,
    ) {
        if (icon != null) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = colors.textMain,
            )
        } else if (label != null) {
            // The label is kept to a single line so it stays one line high inside the fixed 32dp
            // box.
            Text(
                text = label,
                style = Bl.type.small,
                fontWeight = FontWeight.Bold,
                color = colors.textSub,
                maxLines = 1,
            )
        }
    }
}

/**
 * A clean list row: leading box / title with an optional muted subtitle, a trailing
 * chevron or a caller's trailing content, over a hairline unless [noDivider] is set.
 * Tappable when onClick is non-null and the row is not disabled; every row is at
 * least 62dp tall.
 */
@Composable
fun CleanRow(
    title: String,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
    leading: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
    isDisabled: Boolean = false,
    noDivider: Boolean = false,
    testTag: String? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
    titleContent: (@Composable () -> Unit)? = null,
) {
    val colors = Bl.colors
    // The derived ink is used here only for the faint subtitle color of a disabled row.
    val ink = cleanInk(colors)
    // Order matters: clickable comes before drawBehind and padding, so the touch target and ripple
    // cover the full row, padding included. The divider is drawn against the full measured size
    // before the 4dp/8dp padding insets the content. A disabled row with an onClick gets no click
    // handler at all.
    val resolvedModifier = modifier
        .fillMaxWidth()
        .heightIn(min = 62.dp)
        .then(if (onClick != null && !isDisabled) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier)
        .drawBehind {
            if (!noDivider) {
                // The 1dp stroke is centred half a dp above the bottom edge so it fills exactly
                // the last dp. For example, a 62dp row gets its line centred at 61.5dp, covering
                // 61dp to 62dp.
                val y = size.height - 0.5.dp.toPx()
                drawLine(
                    color = colors.cardBorder,
                    start = Offset(0f, y),
                    end = Offset(size.width, y),
                    strokeWidth = 1.dp.toPx(),
                )
            }
        }
        .padding(horizontal = 4.dp, vertical = 8.dp)
        .semantics(mergeDescendants = true) { if (isDisabled) disabled() }
        .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
    // Leading box, text column and trailing content are spaced 14dp apart and centred vertically.
    Row(
        modifier = resolvedModifier,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (leading != null) leading()
        // The weighted column takes all width the leading and trailing parts leave, which pins the
        // trailing content or chevron to the end edge.
        Column(modifier = Modifier.weight(1f)) {
            if (titleContent != null) {
                // A caller-built title line replaces the plain title text.
                titleContent()
            } else {
                Text(
                    text = title,
                    style = Bl.type.label,
                    color = if (isDisabled) colors.textSub else colors.textMain,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // The subtitle is used the same way whether the title is plain text or caller-built
            // titleContent.
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    style = Bl.type.small,
                    color = if (isDisabled) ink.faint else colors.textSub,
                )
            }
        }
        // Caller trailing content always replaces the chevron. Without it, the chevron appears
        // only for a tappable, enabled row, so a disabled row never shows one.
        if (trailing != null) trailing()
        else if (onClick != null && !isDisabled) {
            Icon(
                imageVector = BlIcons.chevronRight,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = colors.textSub,
            )
        }
    }
}

// === CTAs and picker ========================================================

/** A clean CTA: filled ink button (or a quiet card wash), 54dp tall (44dp when small), bold text. */
@Composable
fun CleanCta(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    quiet: Boolean = false,
    small: Boolean = false,
    enabled: Boolean = true,
    icon: ImageVector? = null,
    testTag: String? = null,
) {
    val colors = Bl.colors
    val ink = cleanInk(colors)
    // The quiet variant swaps the ink palette for the card fill and its border color, with
    // textMain as the content color. Otherwise the button, its darker lip and the on-button color
    // from cleanInk are used.
    val tactile = if (quiet) {
        TactileColors(colors.card, colors.cardBorder, colors.cardBorder, colors.textMain)
    } else {
        TactileColors(ink.btn, ink.lip, ink.lip, ink.onBtn)
    }
    // Size follows the small flag. For example, small gives a 14dp radius and a 44dp minimum
    // height, while the default gives 16dp and 54dp.
    TactileSurface(
        onClick = onClick,
        colors = tactile,
        modifier = modifier.then(if (testTag != null) Modifier.testTag(testTag) else Modifier),
        enabled = enabled,
        radius = if (small) 14.dp else 16.dp,
        minHeight = if (small) 44.dp else 54.dp,
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
    ) {
        // The 8dp spacing is centred horizontally, so the icon and text stay together in the
        // middle of the button at any width.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (icon != null) {
                // When disabled, the icon and text both switch to textSub instead of the palette's
                // content color.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = if (enabled) tactile.content else colors.textSub,
                )
            }
            // Quiet or small buttons use 16sp text and the default filled button uses 18sp. The
            // theme's other button-style properties are kept.
            Text(
                text,
                style = Bl.type.button.copy(
                    fontSize = if (quiet || small) 16.sp else 18.sp,
                ),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                color = if (enabled) tactile.content else colors.textSub,
            )
        }
    }
}

/** The clean segmented picker: a 12dp-rounded inner box with the selected option raised
 * on a card; each option is at least 44dp tall. */
@Composable
fun CleanSegment(
    options: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    testTag: String? = null,
) {
    val colors = Bl.colors
    // The 4dp padding inside the rounded inner box shows as the rim around the raised card.
    // selectableGroup lets accessibility services treat the options as one tab set.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.innerBox, RoundedCornerShape(12.dp))
            .padding(4.dp)
            .selectableGroup()
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Each option gets an equal share of the width through weight 1f. If selected matches no
        // index, every option is drawn flat and muted.
        options.forEachIndexed { index, option ->
            val shape = RoundedCornerShape(9.dp)
            // shadow is applied before background so the card paints over its own shadow, and clip
            // = false keeps the shadow from being cut off at the shape's edge.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 44.dp)
                    .then(if (index == selected) Modifier.shadow(1.dp, shape, clip = false).background(colors.card, shape) else Modifier)
                    .selectable(
                        selected = index == selected,
                        role = Role.Tab,
                        onClick = { onSelect(index) },
                    )
                    .then(if (testTag != null) Modifier.testTag("$testTag-$index") else Modifier),
                contentAlignment = Alignment.Center,
            ) {
                // Only the selected option uses textMain, and the others stay textSub.
                Text(
                    text = option,
                    style = Bl.type.small.copy(fontSize = 15.sp),
                    fontWeight = FontWeight.SemiBold,
                    color = if (index == selected) colors.textMain else colors.textSub,
                )
            }
        }
    }
}

// === The quiet, bordered inputs =============================================

/**
 * The clean composer: 16sp input on card with a 1.5dp border, 16dp radius, and a
 * caller's trailing content, a 6dp gap between. The IME Done, Search and Send
 * actions all fire [onSubmit].
 */
@Composable
fun CleanField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    placeholder: String,
    onSubmit: () -> Unit,
    modifier: Modifier = Modifier,
    requester: FocusRequester? = null,
    description: String = placeholder,
    testTag: String? = null,
    imeAction: ImeAction = ImeAction.Send,
    onFocusChange: (Boolean) -> Unit = {},
    trailing: @Composable RowScope.() -> Unit = {},
) {
    val colors = Bl.colors
    // The 14dp start padding insets the text, while the 4dp end padding lets trailing content such
    // as the send button sit close to the border.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 54.dp)
            .background(colors.card, RoundedCornerShape(16.dp))
            .border(1.5.dp, colors.cardBorder, RoundedCornerShape(16.dp))
            .padding(start = 14.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted box takes all width left after the trailing content, which keeps its
        // natural size at the end.
        Box(
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 8.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The placeholder sits under the field while it is empty.
            if (value.text.isEmpty()) {
                // The placeholder is composed before the text field, so the field draws over it.
                // It disappears once value holds any text.
                Text(
                    text = placeholder,
                    style = Bl.type.body.copy(fontSize = 16.sp),
                    color = colors.textSub,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Focus changes are reported through onFocusChange each time the field gains or loses
            // focus. The focusRequester is attached only when one is passed, which lets callers
            // move focus into the field.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
                    .onFocusChanged { onFocusChange(it.isFocused) }
                    .semantics { contentDescription = description }
                    .then(if (testTag != null) Modifier.testTag(testTag) else Modifier),
                textStyle = Bl.type.body.copy(
                    fontSize = 16.sp,
                    color = colors.textMain,
                ),
                keyboardOptions = KeyboardOptions(
                    imeAction = imeAction,
                ),
                keyboardActions = KeyboardActions(
                    onDone = { onSubmit() },
                    onSearch = { onSubmit() },
                    onSend = { onSubmit() },
                ),
                singleLine = true,
                cursorBrush = SolidColor(colors.textMain),
            )
        }
        // Trailing content sits in the row itself, outside the text box's 8dp vertical padding, so
        // it is centred against the full 54dp minimum height.
        trailing()
    }
}

/** Overload of the clean field that takes a plain String value. */
@Composable
fun CleanField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    onSubmit: () -> Unit,
    modifier: Modifier = Modifier,
    requester: FocusRequester? = null,
    description: String = placeholder,
    testTag: String? = null,
    imeAction: ImeAction = ImeAction.Send,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    // This overload passes plain strings in and out, so selection and composition stay inside
    // BasicTextField rather than in caller state. It has no focus callback, and its layout, colors
    // and IME handling are the same as the TextFieldValue version.
    val colors = Bl.colors
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 54.dp)
            .background(colors.card, RoundedCornerShape(16.dp))
            .border(1.5.dp, colors.cardBorder, RoundedCornerShape(16.dp))
            .padding(start = 14.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 8.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The placeholder shows only while the string is empty and is drawn under the field.
            if (value.isEmpty()) {
                Text(
                    text = placeholder,
                    style = Bl.type.body.copy(fontSize = 16.sp),
                    color = colors.textSub,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // imeAction chooses which action key the keyboard shows. The Done, Search and Send
            // handlers all call onSubmit, so whichever key is chosen submits the field.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
                    .semantics { contentDescription = description }
                    .then(if (testTag != null) Modifier.testTag(testTag) else Modifier),
                textStyle = Bl.type.body.copy(
                    fontSize = 16.sp,
                    color = colors.textMain,
                ),
                keyboardOptions = KeyboardOptions(
                    imeAction = imeAction,
                ),
                keyboardActions = KeyboardActions(
                    onDone = { onSubmit() },
                    onSearch = { onSubmit() },
                    onSend = { onSubmit() },
                ),
                singleLine = true,
                cursorBrush = SolidColor(colors.textMain),
            )
        }
        // The caller's trailing content, often a SendButton, comes after the weighted input box
        // and is 6dp from it.
        trailing()
    }
}

/** The clean composer's send button: a 46dp tactile box carrying an icon over its [description]. */
@Composable
fun SendButton(
    description: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    testTag: String? = null,
    icon: ImageVector = BlIcons.send,
) {
    val colors = Bl.colors
    val ink = cleanInk(colors)
    // The 49dp height is the 46dp minHeight plus the 3dp depth. The description is set as the
    // surface's content description, so the whole button is announced by that text.
    // DisabledContent.Keep is passed so the disabled surface keeps the content as drawn.
    TactileSurface(
        onClick = onClick,
        colors = TactileColors(ink.btn, ink.lip, ink.lip, ink.onBtn),
        modifier = Modifier
            .size(width = 46.dp, height = 49.dp)
            .semantics { contentDescription = description }
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier),
        enabled = enabled,
        radius = 13.dp,
        minHeight = 46.dp,
        depth = 3.dp,
        contentPadding = PaddingValues(0.dp),
        disabledContent = DisabledContent.Keep,
    ) {
        // A disabled button shows the icon and word in textSub, the disabled surface's ink, and the
        // surface keeps them as drawn, so the word stays readable.
        val iconTint = if (enabled) ink.onBtn else colors.textSub
        // IconWord receives the description as its word, so the visible label and the spoken
        // content description are always the same text.
        IconWord(icon, description, iconTint)
    }
}
