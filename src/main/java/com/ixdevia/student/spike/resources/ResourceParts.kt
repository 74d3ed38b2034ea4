/*
 * Builds the small Compose pieces that resource lists and sheets are made from: a helper that
 * turns SVG path strings into a stroked 24x24 vector, a state-coloured kind tile, a resource row
 * built on CleanRow, a sheet header, a test-video label, a quote pin, a credit footer and a padded
 * body column. Colours and text styles come from Bl.colors and Bl.type rather than fixed values.
 * ResRow puts KindTile in its leading slot and passes it the face's icon, done and locked flags.
 * None of the composables hold state: each reads its arguments and the theme, and reacts to taps
 * only through the lambdas passed in. Fixed or derived test tags let UI tests find each piece.
 */
package com.ixdevia.student.spike.resources

import com.ixdevia.student.spike.ui.icons.ResourceIcons
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixdevia.student.spike.ui.BlIconButton
import com.ixdevia.student.spike.ui.clean.CleanRow
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.theme.Bl

/**
 * Shared micro-parts the resource tabs compose from.
 */

/** A Lucide-style path set stroked at width 2 with round caps and joins. */
internal fun lucide(name: String, vararg paths: String): ImageVector {
    // The viewport matches the 24dp default size, so one path unit maps to one dp and paths drawn
    // on a 24-unit grid render unscaled.
    val builder =
        ImageVector.Builder(
            name = name,
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        )
    // Each string becomes its own path with the same stroke, drawn in argument order. An empty
    // vararg yields a vector with no paths.
    for (d in paths) {
        // With fill null only the outline is drawn. A material3 Icon tint recolours the black
        // stroke, so black shows only where no tint is applied.
        builder.addPath(
            pathData = addPathNodes(d),
            fill = null,
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 2f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        )
    }
    return builder.build()
}

/** Rounded 32dp tile carrying a kind glyph, sky/emerald/disabled per state. */
@Composable
fun KindTile(
    icon: String,
    done: Boolean = false,
    locked: Boolean = false,
) {
    val c = Bl.colors
    // locked is checked before done, so a tile that is both done and locked still gets the
    // disabled innerBox/textSub pair.
    val (bg, fg) =
        when {
            locked -> c.innerBox to c.textSub
            done -> c.emeraldSoft to c.emeraldInk
            else -> c.skySoft to c.skyInk
        }
    Box(
        modifier =
            Modifier
                .size(32.dp)
                .background(bg, RoundedCornerShape(10.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // The check glyph uses the same condition as the colour choice. A done and locked tile
        // therefore shows its kind icon in disabled colours, not a grey check.
        Icon(
            imageVector = if (done && !locked) BlIcons.check else ResourceIcons.of(icon),
            contentDescription = null,
            // Decorative: the row's own title carries the content description.
            modifier = Modifier.size(16.dp),
            tint = fg,
        )
    }
}

/** A resource row: kind tile · title · meta. */
@Composable
fun ResRow(
    face: ResFace,
    onClick: () -> Unit,
    last: Boolean = false,
    testTag: String? = null,
    meta: String? = face.meta,
) {
    // The exam suffix is appended to the title itself. Without a testTag, the tag comes from
    // face.id, for example "res-row-42". The last row of a list draws no divider.
    CleanRow(
        title = face.title + if (face.exam) " · পরীক্ষার জন্য" else "",
        subtitle = meta,
        leading = { KindTile(face.icon, face.done, face.locked) },
        onClick = onClick,
        noDivider = last,
        testTag = testTag ?: "res-row-${face.id}",
    )
}

/**
 * The modal head shared by every resource sheet: a title + optional meta
 * line and a close button.
 */
@Composable
fun ResSheetHead(
    title: String,
    meta: String?,
    onClose: () -> Unit,
    titleTag: String = "res-sheet-title",
) {
    val c = Bl.colors
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(start = 18.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all the width left after the close button, so a long
        // title wraps instead of pushing the button out of the row.
        Column(modifier = Modifier.weight(1f)) {
            // The heading semantics let screen-reader users jump straight to the sheet title.
            Text(
                title,
                modifier =
                    Modifier
                        .semantics { heading() }
                        .testTag(titleTag),
                color = c.textMain,
                style = Bl.type.title.copy(fontSize = 18.sp, fontWeight = FontWeight.Bold, lineHeight = 29.sp),
            )
            // The meta line's tag is built from titleTag. With the default tag it becomes
            // "res-sheet-title-meta".
            if (meta != null) {
                Text(
                    meta,
                    modifier = Modifier.testTag("$titleTag-meta"),
                    color = c.textSub,
                    style = Bl.type.small,
                )
            }
        }
        BlIconButton(
            BlIcons.x,
            "বন্ধ করো",
            onClick = onClose,
            modifier = Modifier.testTag("res-sheet-close"),
        )
    }
}

/** The shared "পরীক্ষার ভিডিও · বইয়ের বিষয় নয়" test tag. */
@Composable
fun TestTag(modifier: Modifier = Modifier) {
    val c = Bl.colors
    // The caller's modifier comes first, so any outer padding it adds sits outside the amber
    // background.
    Text(
        "পরীক্ষার ভিডিও · বইয়ের বিষয় নয়",
        modifier =
            modifier
                .background(c.amberSoft, RoundedCornerShape(8.dp))
                .padding(horizontal = 8.dp, vertical = 2.dp)
                .testTag("res-test-tag"),
        color = c.amberInk,
        fontWeight = FontWeight.SemiBold,
        style = Bl.type.small.copy(fontSize = 13.sp, lineHeight = 21.sp),
    )
}

/** A book-quote pin (book icon · page head · quote body). */
@Composable
fun QuotePin(
    head: String,
    body: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = Bl.colors
    // The background and border are drawn before clickable and padding, so the ripple and touch
    // area cover the whole rounded box. heightIn keeps it at least 44dp tall.
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .background(c.innerBox, RoundedCornerShape(12.dp))
                .border(
                    1.dp,
                    c.cardBorder,
                    RoundedCornerShape(12.dp),
                ).clickable(role = Role.Button, onClick = onClick)
                .padding(horizontal = 12.dp, vertical = 6.dp)
                .semantics(mergeDescendants = true) {
                    // Because descendants are merged, the whole pin is read as one description.
                    // For example, head "p. 12" with body null reads "p. 12", and with body "x" it
                    // reads "p. 12 · x".
                    contentDescription = listOfNotNull(head, body).joinToString(" · ")
                }.testTag("res-quote"),
        verticalArrangement = Arrangement.Center,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(BlIcons.bookOpen, null, modifier = Modifier.size(16.dp), tint = c.skyInk)
            // The chevron is appended to the visible head only. The merged description above uses
            // the bare head.
            Text(
                "$head ›",
                color = c.skyInk,
                fontWeight = FontWeight.SemiBold,
                style = Bl.type.small.copy(fontSize = 13.sp, lineHeight = 21.sp),
            )
        }
        // A null or blank body leaves out the quote line entirely. A long quote is cut to two
        // lines with an ellipsis.
        if (!body.isNullOrBlank()) {
            Text(
                "“$body”",
                color = c.textMain,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = Bl.type.body.copy(fontSize = 15.sp, lineHeight = 25.sp),
            )
        }
    }
}

/** The source credit + the "not part of the printed book" disclosure (sheets' tail). */
@Composable
fun CreditBlock(
    credit: String?,
    modifier: Modifier = Modifier,
) {
    val c = Bl.colors
    Column(
        modifier = modifier.fillMaxWidth().testTag("res-credit"),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // The credit line is optional, but the disclosure text below is always shown, even when
        // credit is null or blank.
        if (!credit.isNullOrBlank()) {
            Text(
                credit,
                color = c.textSub,
                style = Bl.type.small.copy(fontSize = 13.sp, lineHeight = 22.sp),
            )
        }
        Text(
            "ছাপা বইয়ের অংশ নয়; বইয়ের এই লাইন বোঝাতে যোগ করা হয়েছে।",
            color = c.textSub,
            style = Bl.type.small.copy(fontSize = 13.sp, lineHeight = 22.sp),
        )
    }
}

/**
 * The shared resource-sheet body scaffold: 18dp side / 22dp bottom
 * padding, 14dp gaps.
 */
@Composable
fun ResBody(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // navigationBarsPadding follows the fixed 22dp bottom padding, so the system navigation inset
    // is added on top of it and the last child clears the bar.
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .padding(start = 18.dp, end = 18.dp, bottom = 22.dp)
                .navigationBarsPadding(),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        content = content,
    )
}
