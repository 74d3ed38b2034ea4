/*
 * Compose UI that lists what other students asked: a header, FAQ chips that hand the tapped
 * InsightFaq back through onFaq, and recent questions whose age is measured against a
 * caller-supplied now. Chips and recent questions both draw their question text through
 * MaskedText. MaskedText splits the text with OthersAskedRules.parts into plain strings and Mask
 * entries, draws each mask as a measured inline chip, and gives screen readers the
 * OthersAskedRules.spoken form instead. A report sheet keeps the chosen reason and an optional
 * note in remembered state and calls onSend only once a reason is picked. A small round mark shows
 * the users glyph with its own spoken description.
 */
package com.ixdevia.student.spike.ask

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CollectionInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.collectionInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixdevia.student.spike.ui.TactileSurface
import com.ixdevia.student.spike.ui.TactileVariant
import com.ixdevia.student.spike.ui.tactileColors
import com.ixdevia.student.spike.ui.clean.CleanCta
import com.ixdevia.student.spike.ui.clean.CleanField
import com.ixdevia.student.spike.ui.clean.CleanTitle
import com.ixdevia.student.spike.ui.icons.AskIcons
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.sheet.BlSheet
import com.ixdevia.student.spike.ui.theme.Bl

import kotlin.math.min

/**
 * Block showing what other students asked: a header row, tappable FAQ
 * chips and the most recent questions. TestTags others-asked,
 * others-head, others-sub, others-faq-{i}, others-recent,
 * others-recent-{i}.
 */
@Composable
fun OthersAskedBlock(
    view: OthersView,
    now: Long,
    onFaq: (InsightFaq) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The colours are read once here; the drawBehind lambda below captures c for the separator
    // colour.
    val c = Bl.colors
    // drawBehind comes before padding, so it draws across the full bounds, and the line at y = 0
    // sits above the 14dp top padding rather than inside it.
    Column(
        modifier
            .fillMaxWidth()
            .drawBehind {
                // 1dp hairline separator along the top edge.
                drawLine(
                    c.cardBorder,
                    Offset(0f, 0f),
                    Offset(size.width, 0f),
                    strokeWidth = 1.dp.toPx(),
                )
            }
            .padding(top = 14.dp)
            .semantics { contentDescription = "অন্যরা যা জিজ্ঞেস করেছে" }
            .testTag("others-asked"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            Modifier,
            verticalAlignment = Alignment.Top,
        ) {
            // A 32dp tinted tile with a decorative icon; the header text carries the meaning.
            Box(
                Modifier
                    .size(32.dp)
                    .background(c.skySoft, RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    BlIcons.users,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = c.skyInk,
                )
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives this column the width left after the 32dp tile and the 12dp spacer.
            // mergeDescendants makes head and sub one accessibility node.
            Column(
                Modifier
                    .weight(1f)
                    .semantics(mergeDescendants = true) {},
            ) {
                Text(
                    view.head,
                    Modifier.testTag("others-head"),
                    color = c.textMain,
                    fontWeight = FontWeight.Bold,
                    style = Bl.type.label.copy(lineHeight = 26.sp),
                )
                Text(
                    view.sub,
                    Modifier.testTag("others-sub"),
                    color = c.textSub,
                    style = Bl.type.small.copy(lineHeight = 24.sp),
                )
            }
        }
        // FAQ chips come before the recent questions.
        if (view.faqs.isNotEmpty()) {
            // This column is emitted only when there are FAQs. An empty child would still get a
            // 10dp spacedBy gap in the outer column.
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Tags come from the list index, so they shift if the list order changes. The
                // callback receives the InsightFaq object itself, not the index.
                view.faqs.forEachIndexed { i, faq ->
                    FaqChip(
                        faq,
                        onClick = { onFaq(faq) },
                        tag = "others-faq-" + i,
                    )
                }
            }
        }
        // The same guard applies to the recent list: with no recent questions, no heading or
        // container is drawn.
        if (view.recent.isNotEmpty()) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .semantics {
                        // rowCount is the number of recent items with one column. The heading Text
                        // inside this column is not counted as a row.
                        contentDescription = "অন্য শিক্ষার্থীদের প্রশ্ন, তাদের নিজের ভাষা\u09df"
                        // One column, one row per recent question.
                        collectionInfo =
                            CollectionInfo(view.recent.size, /*columnCount=*/1)
                    }
                    .testTag("others-recent"),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    "অন্যরা নিজের ভাষা\u09df যা জিজ্ঞেস করেছে",
                    color = c.textSub,
                    fontWeight = FontWeight.Bold,
                    style = Bl.type.small,
                )
                // Every item receives the same now, so all ages on screen are computed against one
                // clock value.
                view.recent.forEachIndexed { i, r ->
                    RecentQuestion(r, now, tag = "others-recent-" + i)
                }
            }
        }
    }
}

/**
 * Tappable FAQ chip. Its spoken description adds a note when the answer
 * stays covered; the visible row is cleared from semantics.
 */
@Composable
fun FaqChip(
    faq: InsightFaq,
    onClick: () -> Unit,
    tag: String,
) {
    val c = Bl.colors
    // The description uses the spoken form of the question, so a screen reader hears the masks'
    // spoken text rather than the chip labels.
    val spoken = OthersAskedRules.spoken(faq.q)
    // The suffix is added only for covered FAQs. With covered false, desc is exactly the
    // chipDescription result.
    val desc = AskInsightsCopy.chipDescription(spoken, faq.n) +
        if (faq.covered) " · উত্তর ঢাকা থাকবে · শুধু পথ" else ""
    // The merged node on the surface carries desc. The Row below clears its own semantics, so
    // MaskedText's description and the count text are not announced a second time.
    TactileSurface(
        onClick = onClick,
        colors = tactileColors(c, TactileVariant.Option),
        minHeight = 48.dp,
        contentPadding = PaddingValues(
            horizontal = 14.dp,
            vertical = 8.dp,
        ),
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) { contentDescription = desc }
            .testTag(tag),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .clearAndSetSemantics {},
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Chip labels are questions too, so masked names render as chips.
            MaskedText(
                faq.q,
                style = Bl.type.label
                    .copy(fontWeight = FontWeight.SemiBold, lineHeight = 26.sp),
                color = c.textMain,
                modifier = Modifier.weight(1f),
            )
            // The lock icon is decorative (null description) because the covered note is already
            // in desc.
            if (faq.covered) {
                Icon(
                    AskIcons.lock,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = c.amberInk,
                )
            }
            // The count label is hidden when n is 0 or negative. chipDescription still receives n
            // in every case.
            if (faq.n > 0) {
                Text(
                    AskInsightsCopy.chipCount(faq.n),
                    color = c.textSub,
                    fontWeight = FontWeight.Bold,
                    style = Bl.type.small,
                )
            }
            // This is a decorative trailing chevron; the surface's onClick handles taps for the
            // whole chip.
            Icon(
                BlIcons.chevronRight,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = c.textSub,
            )
        }
    }
}

/** One recent question from another student, quoted, with how long ago it was asked. */
@Composable
fun RecentQuestion(r: InsightRecent, now: Long, tag: String) {
    val c = Bl.colors
    // mergeDescendants lets the quoted question and its age be read as one item.
    Column(
        Modifier
            .fillMaxWidth()
            .background(c.innerBox, RoundedCornerShape(12.dp))
            .border(1.dp, c.cardBorder, RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .semantics(mergeDescendants = true) {}
            .testTag(tag),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // The quotes are added before MaskedText parses the text, so the parse and remember key
        // work on the quoted string.
        MaskedText(
            "“" + r.q + "”",
            style = Bl.type.body.copy(fontSize = 15.sp, lineHeight = 26.25.sp),
            color = c.textMain,
            modifier = Modifier.fillMaxWidth(),
        )
        // The elapsed value is clamped at zero. For example, now = 1000 and at = 1500 gives 0
        // rather than -500, so a timestamp later than now reads as no time passed.
        Text(
            AskThreadCopy.ago((now - r.at).coerceAtLeast(0L)),
            color = c.textSub,
            style = Bl.type.small,
        )
    }
}

/**
 * Renders [text] with its masked-name parts as inline chips. Each chip is
 * measured and capped at 95% of the available width; the spoken form of
 * the text is used as the content description. Without masks this is a
 * plain Text.
 */
@Composable
fun MaskedText(
    text: String,
    style: TextStyle,
    color: Color,
    modifier: Modifier = Modifier,
) {
    val c = Bl.colors
    // parts and spoken are remembered with text as the key and recomputed only when text changes.
    // masks is re-filtered on every composition.
    val parts = remember(text) { OthersAskedRules.parts(text) }
    // distinct() drops equal masks before measuring, so each one is measured once. associate below
    // is keyed by name, so the last mask for a given name wins.
    val masks = parts.filterIsInstance<OthersAskedRules.Mask>().distinct()
    val spoken = remember(text) { OthersAskedRules.spoken(text) }
    // With no masks this returns before the text measurer or BoxWithConstraints is created. This
    // plain Text sets no explicit content description.
    if (masks.isEmpty()) {
        Text(text, modifier, color = color, style = style)
        return
    }
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // Chip text grows more gently than body text at large font scales.
    val grow = min(density.fontScale, 1.3f) / density.fontScale.coerceAtLeast(0.5f)
    val chipStyle = Bl.type.small.copy(
        fontSize = (12 * grow).sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = (16 * grow).sp,
    )
    BoxWithConstraints(modifier) {
        // With a bounded width, a chip may use 95% of the maximum width. With unbounded width
        // there is no cap.
        val maxPx = if (constraints.hasBoundedWidth) {
            constraints.maxWidth * 0.95f
        } else {
            Float.MAX_VALUE
        }
        val inline = masks.associate { m ->
            val textPx = measurer.measure(m.label, style = chipStyle).size.width
            val widthPx = with(density) { min(textPx + 30.dp.toPx(), maxPx) }
            m.name to InlineTextContent(
                Placeholder(
                    width = with(density) { widthPx.toSp() },
                    height = (22 * grow).sp,
                    PlaceholderVerticalAlign.TextCenter,
                ),
            ) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(c.skySoft, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // maxLines = 1 keeps the label on one line, so a label wider than a capped
                    // chip is cut off instead of wrapping.
                    Text(m.label, color = c.skyInk, style = chipStyle, maxLines = 1)
                }
            }
        }
        // Every part must be either a Mask or a String. Anything else fails the cast. Masks are
        // added by name with their label as alternate text, matching the keys in inline.
        val ann = buildAnnotatedString {
            parts.forEach { p ->
                when (p) {
                    is OthersAskedRules.Mask -> appendInlineContent(p.name, p.label)
                    else -> append(p as String)
                }
            }
        }
        // The spoken form replaces the annotated text for accessibility, so inline chip labels are
        // not read out as they appear.
        Text(
            ann,
            Modifier.semantics { contentDescription = spoken },
            color = color,
            inlineContent = inline,
            style = style,
        )
    }
}

/**
 * Sheet for reporting a wrong answer: pick a reason, optionally add a
 * short note, then send the reason's wire value and the note.
 */
@Composable
fun AnswerReportSheet(
    isFaq: Boolean,
    onSend: (String, String) -> Unit,
    onDismiss: () -> Unit,
) {
    val c = Bl.colors
    // pick starts as null, so no reason is selected and sending is disabled. It is plain remember
    // state, reset whenever the sheet enters composition again.
    var pick by remember {
        mutableStateOf<AnswerReportReason?>(null)
    }
    var note by remember {
        mutableStateOf("")
    }
    BlSheet(onDismiss, "answer-report-sheet") {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(start = 18.dp, end = 18.dp, bottom = 22.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The title switches on isFaq; everything else in the sheet is the same for both
            // cases.
            CleanTitle(
                if (isFaq) "যাচাই করা উত্তরে ভুল?" else "AI উত্তরে ভুল?",
                testTag = "answer-report-title",
            )
            // There is one option per enum entry, in declaration order. Test tags use each
            // reason's wire value.
            AnswerReportReason.entries.forEach { r ->
                val isSelected = pick == r
                TactileSurface(
                    onClick = { pick = r },
                    colors = tactileColors(c, TactileVariant.Option, isSelected).let {
                        if (isSelected) it.copy(face = c.emeraldSoft) else it
                    },
                    minHeight = 52.dp,
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
                    selected = isSelected,
                    role = Role.RadioButton,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("answer-report-" + r.wire),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            r.label,
                            Modifier.weight(1f),
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = c.textMain,
                        )
                    }
                }
            }
            CleanField(
                value = note,
                onValueChange = { note = it.take(200) },
                placeholder = "চাইলে একটু লেখো (ঐচ্ছিক)",
                onSubmit = {},
                testTag = "answer-report-note",
                imeAction = ImeAction.Done,
            )
            // Both enabled and pick?.let guard the send. onSend gets the reason's wire value and
            // the note, which may be empty. This composable does not call onDismiss after sending.
            CleanCta(
                text = "পাঠাও",
                onClick = { pick?.let { onSend(it.wire, note) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = pick != null,
                testTag = "answer-report-send",
            )
        }
    }
}

/** Small round mark with the users glyph, telling that many people asked this question. */
@Composable
fun FaqViaMark() {
    // Unlike the other icons in this document, this one carries a content description, so screen
    // readers announce it.
    val c = Bl.colors
    Box(
        Modifier
            .size(20.dp)
            .background(c.card, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            BlIcons.users,
            contentDescription = "অনেকে এই প্রশ্ন করেছে",
            modifier = Modifier.size(14.dp),
            tint = c.emeraldInk,
        )
    }
}
