/*
 * Provides the small Compose building blocks that the question bank screen assembles: quick-start
 * and filter pills, a single-select chip row, labelled toggle rows, a section heading, a tinted
 * note, and the frame that lays out a sheet's title, scrolling body and footer. None of them holds
 * selection state. The caller passes the current value in and receives taps through the onClick,
 * onToggle or onSelect lambda. Most read their colours from Bl.colors while composing. Most also
 * take a test tag and set their own semantics, so a screen reader hears one described control.
 */
package com.ixdevia.student.spike.bank

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ixdevia.student.spike.ui.FlatChip
import com.ixdevia.student.spike.ui.FlatSelectRow
import com.ixdevia.student.spike.ui.clean.ExamType
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.theme.Bl

/**
 * Shared Compose primitives for the Question Bank screen.
 */

/**
 * Emerald-paired quick-start chip. Fully-rounded pill acting as a
 * `RadioButton`; the selected state paints with emerald.
 */
@Composable
fun QuickChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    testTag: String,
    contentDescription: String? = null,
) {
    val c = Bl.colors
    // The outer 44dp box is the touch target; the painted pill inside is 40dp.
    val shape = RoundedCornerShape(50)
    // A caller-supplied description is attached as the outer box's content description. When it is
    // null, no extra semantics are added and the chip is announced from its label text.
    val a11y = if (contentDescription != null) {
        Modifier.semantics { this.contentDescription = contentDescription }
    } else {
        Modifier
    }
    // clip runs before selectable, so the press ripple is cut to the pill shape rather than a
    // rectangle. selectable with the RadioButton role also reports the selected flag to
    // accessibility services.
    Box(
        modifier = Modifier
            .heightIn(min = 44.dp)
            .clip(shape)
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
            .testTag(testTag)
            .then(a11y),
        contentAlignment = Alignment.Center,
    ) {
        // The inner box carries the visuals: when selected, it swaps the card fill and chipBorder
        // stroke for an emeraldSoft fill and an emerald stroke.
        Box(
            modifier = Modifier
                .heightIn(min = 40.dp)
                .background(if (selected) c.emeraldSoft else c.card, shape)
                .border(
                    width = 1.5.dp,
                    color = if (selected) c.emerald else c.chipBorder,
                    shape = shape,
                )
                .padding(horizontal = 14.dp, vertical = 4.dp),
            contentAlignment = Alignment.Center,
        ) {
            // maxLines = 1 keeps a long label on one line instead of growing the pill taller.
            Text(
                text = label,
                style = ExamType.label.copy(fontWeight = FontWeight.SemiBold),
                color = if (selected) c.emeraldInk else c.textMain,
                maxLines = 1,
            )
        }
    }
}

/**
 * One filter-rail pill. Emerald when chosen, amber when [emphasized].
 *
 * Carries its own a11y because the glyph (check vs. sparkle) means something
 * a screen reader cannot infer.
 */
@Composable
fun FilterPill(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    testTag: String,
    description: String,
    leadingIcon: ImageVector? = null,
    emphasized: Boolean = false,
) {
    val c = Bl.colors
    // 44dp tall and wide floor for the touch target.
    val shape = RoundedCornerShape(50)

    // Emphasis is checked first, so a pill that is both emphasized and selected paints amber, not
    // emerald.
    val (bg, stroke, ink) = when {
        emphasized -> Triple(c.amberSoft, c.amber, c.amberInk)
        selected -> Triple(c.emeraldSoft, c.emerald, c.emeraldInk)
        else -> Triple(c.card, c.cardBorder, c.textMain)
    }
    // A caller's leadingIcon always wins. Only when it is null does an emphasized pill fall back
    // to the sparkle glyph; a plain pill then shows none.
    val iconGlyph = leadingIcon ?: if (emphasized) BlIcons.sparkles else null
    // clearAndSetSemantics drops the semantics of the icon and text inside. The screen reader
    // hears only the description, the Button role and, for non-emphasized pills, the selected
    // flag.
    val a11y = Modifier.clearAndSetSemantics {
        this.contentDescription = description
        role = Role.Button
        // An emphasized pill is not a toggle, so it reports no selected state.
        if (!emphasized) this.selected = selected
    }
    // Clicks are handled on the outer box, so taps in the margin around the painted pill still
    // count.
    Box(
        modifier = Modifier
            .heightIn(min = 44.dp)
            .widthIn(min = 44.dp)
            .testTag(testTag)
            .clickable(role = Role.Button, onClick = onClick)
            .then(a11y),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            modifier = Modifier
                .heightIn(min = 40.dp)
                .background(bg, shape)
                .border(1.5.dp, stroke, shape)
                .padding(horizontal = 14.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (iconGlyph != null) {
                Icon(
                    imageVector = iconGlyph,
                    contentDescription = null,
                    tint = ink,
                    modifier = Modifier.size(16.dp),
                )
                Spacer(Modifier.width(6.dp))
            }
            // Weight becomes SemiBold for selected or emphasized pills and Medium otherwise, so
            // the state shows without relying on colour alone.
            Text(
                text = label,
                style = Bl.type.label,
                color = ink,
                fontWeight = if (selected || emphasized) FontWeight.SemiBold else FontWeight.Medium,
            )
            // The trailing check appears only for a selected, non-emphasized pill with no leading
            // icon. For example, selected=true with a leadingIcon set shows just that icon, so a
            // pill never draws more than one glyph.
            if (selected && !emphasized && leadingIcon == null) {
                Spacer(Modifier.width(6.dp))
                Icon(
                    imageVector = BlIcons.check,
                    contentDescription = null,
                    tint = ink,
                    modifier = Modifier.size(16.dp),
                )
            }
        }
    }
}

/**
 * Section heading above a list of rows. Marked as a heading so screen
 * readers can navigate by it.
 */
@Composable
fun BankSectionTitle(text: String, modifier: Modifier = Modifier) {
    val c = Bl.colors
    // The caller's modifier is applied before the padding, so any sizing or padding it brings sits
    // outside the 12dp top and 4dp bottom gaps.
    Text(
        text = text,
        style = Bl.type.label,
        fontWeight = FontWeight.Bold,
        color = c.textMain,
        modifier = modifier
            .padding(top = 12.dp, bottom = 4.dp)
            .semantics { heading() },
    )
}

/**
 * A labelled toggle row built on `FlatSelectRow`. The spoken description
 * includes the optional count.
 *
 * [indented] draws the row a level in.
 */
@Composable
fun ToggleRow(
    label: String,
    count: Int?,
    checked: Boolean,
    onToggle: () -> Unit,
    testTag: String,
    indented: Boolean = false,
) {
    val c = Bl.colors
    // With a count of 12, the spoken text is the label, a middle dot, then
    // BankCopy.countSuffix(12). With a null count it is just the label.
    val spoken = label + (count?.let { " · ${BankCopy.countSuffix(it)}" } ?: "")
    // With no count, the trailing slot is null rather than an empty lambda, so FlatSelectRow
    // receives nothing to draw there.
    val trailing: (@Composable () -> Unit)? = if (count == null) null else ({
        Text(
            text = BankCopy.countSuffix(count),
            style = Bl.type.small,
            color = c.textSub,
        )
    })
    // The change callback ignores the value FlatSelectRow passes and just calls onToggle, so the
    // caller flips its own state based on checked.
    FlatSelectRow(
        checked,
        { _ -> onToggle() },
        Modifier
            .padding(start = if (indented) 20.dp else 0.dp)
            .semantics(mergeDescendants = true) {
                // Merging descendants and setting the content description here makes the row read
                // as the spoken string, count included. It is followed by one of two fixed state
                // strings chosen by checked.
                contentDescription = spoken
                stateDescription = if (checked) {
                    "\u09ac\u09c7\u099b\u09c7 \u09a8\u09c7\u0993\u09df\u09be \u09b9\u09df\u09c7\u099b\u09c7"
                } else {
                    "\u09ac\u09c7\u099b\u09c7 \u09a8\u09c7\u0993\u09df\u09be \u09b9\u09df\u09a8\u09bf"
                }
            },
        testTag = testTag,
        trailing = trailing,
    ) {
        Text(
            text = label,
            style = Bl.type.body,
            color = c.textMain,
        )
    }
}

/**
 * A single-select, wrapping row of chips. Each option is a (value, label)
 * pair; each chip is tagged `"$testTag-$value"`.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun Segmented(
    options: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit,
    testTag: String,
    modifier: Modifier = Modifier,
) {
    // FlowRow wraps chips onto new lines when the row is full, with 8dp between chips and 4dp
    // between lines.
    FlowRow(
        modifier = modifier
            .fillMaxWidth()
            .testTag(testTag),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Selection is plain string equality against selected. A value that matches no option
        // leaves every chip off, and a value repeated in options turns on several chips that share
        // one test tag.
        options.forEach { (value, label) ->
            val isOn = value == selected
            // Each chip gets the Tab role and a tag such as "filter-easy" for testTag "filter" and
            // value "easy".
            FlatChip(
                label,
                isOn,
                { onSelect(value) },
                role = Role.Tab,
                testTag = "$testTag-$value",
            )
        }
    }
}

/**
 * Informational note. [tone] picks the background and ink colours; the row
 * merges its descendants into one semantics node.
 */
@Composable
fun BankNote(
    text: String,
    tone: BankTone,
    modifier: Modifier = Modifier,
    leadingIcon: ImageVector? = null,
    testTag: String? = null,
) {
    val c = Bl.colors
    // The when has no else branch, so each BankTone value needs a pair here. Neutral uses the
    // inner box fill with the main text colour.
    val (bg, ink) = when (tone) {
        BankTone.Sky -> c.skySoft to c.skyInk
        BankTone.Amber -> c.amberSoft to c.amberInk
        BankTone.Rose -> c.roseSoft to c.roseInk
        BankTone.Neutral -> c.innerBox to c.textMain
    }
    val shape = RoundedCornerShape(12.dp)
    // The test tag is applied after the background and padding. The empty mergeDescendants block
    // folds the icon and text into one node, and since the icon has no description, only the text
    // is read.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(bg, shape)
            .padding(horizontal = 14.dp, vertical = 10.dp)
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
            .semantics(mergeDescendants = true) {},
        verticalAlignment = Alignment.Top,
    ) {
        if (leadingIcon != null) {
            // The 4dp top padding moves the 16dp icon down from the top edge of the top-aligned
            // row, toward the first line of text.
            Icon(
                imageVector = leadingIcon,
                contentDescription = null,
                tint = ink,
                modifier = Modifier
                    .padding(top = 4.dp)
                    .size(16.dp),
            )
            Spacer(Modifier.width(8.dp))
        }
        Text(
            text = text,
            style = Bl.type.small,
            color = ink,
        )
    }
}

/**
 * Shared sheet chrome: a heading title plus a scrollable body, optionally
 * followed by a [footer] pinned outside the scroller. Without a footer a
 * spacer keeps the content clear of the navigation bar.
 */
@Composable
fun ColumnScope.SheetFrame(
    title: String,
    testTag: String,
    footer: (@Composable ColumnScope.() -> Unit)?,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = Bl.colors
    // The title is tagged with testTag plus "-title", for example "sort-title" for "sort".
    Text(
        title,
        style = Bl.type.title,
        color = c.textMain,
        modifier = Modifier
            .padding(horizontal = 20.dp)
            .semantics { heading() }
            .testTag(testTag + "-title"),
    )
    // weight(1f, fill = false) lets the body shrink to its content but never take more than the
    // height left after the title and footer. The footer therefore stays on screen, and long
    // content scrolls instead.
    Column(
        modifier = Modifier
            .weight(1f, fill = false)
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        content()
    }
    if (footer != null) {
        // The footer sits outside the scroller on a card background, with navigation-bar padding
        // so its content clears the system bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(c.card)
                .navigationBarsPadding()
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            footer()
        }
    } else {
        // The spacer's height is the navigation bar inset plus 16dp; for example, a 48dp inset
        // gives 64dp.
        Spacer(
            Modifier
                .navigationBarsPadding()
                .padding(bottom = 16.dp),
        )
    }
}
