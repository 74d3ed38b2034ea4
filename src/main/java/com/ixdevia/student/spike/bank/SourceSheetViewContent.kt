/*
 * Draws the body of a source sheet inside a caller's Column, reading only the SourceSheet and
 * color set given at construction and keeping no state of its own. An agreement note comes first,
 * with its tone picked from the agreement text. Each printing row then becomes a card whose action
 * depends on whether its book is installed: an installed book offers a go-to-page button that
 * passes the row to onPage, and a missing one offers a download button wired to onDownload. Exam
 * sources follow, each card showing a title, a status line, field tags and a pending pill while
 * unconfirmed. Test tags carry the list index, so a tag names a position in the list, not a
 * particular item.
 */
package com.ixdevia.student.spike.bank

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ixdevia.student.spike.ui.PendingCheckPill
import com.ixdevia.student.spike.ui.clean.ExamCta
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.theme.Bl
import com.ixdevia.student.spike.ui.theme.BlColors

// The body column of a SourceSheet: the agreement note, the books the question was printed in
// (each with a go-to-page or download action), and the exam sources it came from.
internal class SourceSheetViewContent(
    private val sheet: SourceSheet,
    private val colors: BlColors,
    private val onPage: (PrintingRow) -> Unit,
    private val onDownload: () -> Unit,
) {
    /**
     * Written as a ColumnScope extension, so it can only be called from inside a Column lambda;
     * the opt-in is there for FlowRow in the source cards.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun ColumnScope.Content() {
        // The agreement note: rose when the books differ ("বইগুলোতে উত্তর আলাদা"), sky when they all agree ("সব বইয়ে একই উত্তর").
        val agreementText = sheet.agreement
        // The tone comes from exact string equality against two fixed texts, so any other
        // agreement text, including a blank one, falls through to Neutral.
        val agreementTone =
            if (agreementText == "\u09ac\u0987\u0997\u09c1\u09b2\u09cb\u09a4\u09c7 \u0989\u09a4\u09cd\u09a4\u09b0 \u0986\u09b2\u09be\u09a6\u09be") BankTone.Rose else if (agreementText == "\u09b8\u09ac \u09ac\u0987\u09df\u09c7 \u098f\u0995\u0987 \u0989\u09a4\u09cd\u09a4\u09b0") BankTone.Sky else BankTone.Neutral
        // The same icon is used for all three tones; only the color changes.
        val agreementIcon = BlIcons.clipboardCheck
        BankNote(agreementText, agreementTone, leadingIcon = agreementIcon, testTag = "bank-source-agreement")

        // The books this question was printed in (or, for an AI answer, the pages it was written from).
        val heading =
            if (sheet.ai) {
                "\u09ac\u0987\u09df\u09c7\u09b0 \u09af\u09c7 \u09aa\u09be\u09a4\u09be \u09aa\u09dc\u09c7 \u09b2\u09c7\u0996\u09be"
            } else {
                "\u0995\u09cb\u09a8 \u0995\u09cb\u09a8 \u09ac\u0987\u09df\u09c7 \u099b\u09be\u09aa\u09be"
            }
        BankSectionTitle(heading)
        // An empty printings list leaves the heading with nothing under it, and each card is
        // tagged by position, as in bank-source-printing-0, bank-source-printing-1.
        sheet.printings.forEachIndexed { index, row ->
            Column(
                modifier =
                    Modifier.fillMaxWidth()
                        .background(colors.card, RoundedCornerShape(14.dp))
                        .border(1.dp, colors.cardBorder, RoundedCornerShape(14.dp))
                        .padding(12.dp)
                        .testTag("bank-source-printing-$index"),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // weight(1f) gives the label the width left over after the 20dp icon and 10dp
                // spacer, so a long label wraps instead of pushing the row wider.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The icon has no content description because the label beside it already says
                    // which book this is.
                    Icon(
                        imageVector = BlIcons.bookOpen,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = colors.skyInk,
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(
                        text = row.label,
                        modifier = Modifier.weight(1f),
                        color = colors.textMain,
                        style = Bl.type.body,
                    )
                }
                // Whether the pill shows does not depend on whether the book is installed, so a
                // card can have the pill and either action.
                if (!row.confirmed) {
                    PendingCheckPill()
                }
                // onPage gets the whole row, so the caller can read the book and page from it.
                if (row.installed) {
                    // The book is on the phone: open it at this page.
                    ExamCta(
                        text = "\u09ac\u0987\u09df\u09c7\u09b0 \u09aa\u09be\u09a4\u09be\u09df \u09af\u09be\u0993",
                        onClick = { onPage(row) },
                        secondary = true,
                        icon = BlIcons.bookOpen,
                        trailingIcon = BlIcons.chevronRight,
                        testTag = "bank-source-go-$index",
                    )
                } else {
                    // The book is missing: offer the download instead.
                    Text(
                        text = "\u098f\u0987 \u09aa\u09be\u09a4\u09be \u09ab\u09cb\u09a8\u09c7 \u09a8\u09c7\u0987 \u00b7 \u09a8\u09be\u09ae\u09be\u0993",
                        modifier = Modifier.testTag("bank-source-absent-$index"),
                        color = colors.textSub,
                        style = Bl.type.small,
                    )
                    // onDownload is passed as it is and takes no argument, so every missing-book
                    // card calls the same callback whatever its row.
                    ExamCta(
                        text = "\u09a8\u09be\u09ae\u09be\u0993",
                        onClick = onDownload,
                        secondary = true,
                        icon = BlIcons.download,
                        testTag = "bank-source-download-$index",
                    )
                }
            }
        }

        // The exams this question appeared in; not shown for an AI answer.
        if (!sheet.ai) {
            BankSectionTitle("\u0995\u09cb\u09a8 \u09aa\u09b0\u09c0\u0995\u09cd\u09b7\u09be\u09df \u098f\u09b8\u09c7\u099b\u09c7")
        }
        // This note appears only when the sheet is not an AI answer and has no sources; for an AI
        // answer with no sources, nothing follows the printing cards.
        if (!sheet.ai && sheet.sources.isEmpty()) {
            BankNote(
                "\u098f\u0987 \u09aa\u09cd\u09b0\u09b6\u09cd\u09a8\u09c7\u09b0 \u09b8\u09be\u09a5\u09c7 \u0995\u09cb\u09a8\u09cb \u09aa\u09b0\u09c0\u0995\u09cd\u09b7\u09be\u09b0 \u0989\u09ce\u09b8 \u099b\u09be\u09aa\u09be \u09a8\u09c7\u0987",
                BankTone.Neutral,
                testTag = "bank-source-none",
            )
        }
        // Source cards are drawn for every entry whatever sheet.ai is; only the heading and the
        // empty note above depend on it. mergeDescendants makes accessibility services read the
        // title, status and tags of a card as one node.
        sheet.sources.forEachIndexed { index, source ->
            Column(
                modifier =
                    Modifier.fillMaxWidth()
                        .background(colors.innerBox, RoundedCornerShape(14.dp))
                        .border(1.dp, colors.innerBorder, RoundedCornerShape(14.dp))
                        .padding(12.dp)
                        .testTag("bank-source-row-$index")
                        .semantics(mergeDescendants = true) {},
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    text = source.title,
                    color = colors.textMain,
                    fontWeight = FontWeight.SemiBold,
                    style = Bl.type.label,
                )
                // Partial and Unverified each add one amber line under the title, and Parsed adds
                // nothing, so a fully read source shows only its title and tags.
                when (source.status) {
                    SourceStatus.Partial ->
                        Text(
                            text = "(\u0986\u0982\u09b6\u09bf\u0995 \u09aa\u09dc\u09be \u0997\u09c7\u099b\u09c7)",
                            modifier = Modifier.testTag("bank-source-partial-$index"),
                            color = colors.amberInk,
                            style = Bl.type.small,
                        )
                    SourceStatus.Unverified ->
                        Text(
                            text = "\u0989\u09ce\u09b8 \u098f\u0996\u09a8\u09cb \u09af\u09be\u099a\u09be\u0987 \u09b9\u09df\u09a8\u09bf",
                            modifier = Modifier.testTag("bank-source-unverified-$index"),
                            color = colors.amberInk,
                            style = Bl.type.small,
                        )
                    SourceStatus.Parsed -> {}
                }
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // Each field is destructured into label and value and joined as "label:
                    // value", so a field ("Set", "B") shows as "Set: B". FlowRow moves tags onto a
                    // new line when the width runs out.
                    source.fields.map { (label, value) -> "$label: $value" }.forEach { tag ->
                        Text(
                            text = tag,
                            color = colors.textSub,
                            style = Bl.type.small,
                        )
                    }
                }
                // The pill goes last in the card, after the tags, marking a source that is still
                // awaiting confirmation.
                if (!source.confirmed) {
                    PendingCheckPill()
                }
            }
        }
        // Breathing room before the sheet's bottom edge.
        Spacer(Modifier.heightIn(min = 8.dp))
    }
}
