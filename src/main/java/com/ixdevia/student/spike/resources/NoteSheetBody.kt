/*
 * Renders a note resource inside a column. It first asks the scope for the line spot of the
 * current view. When both a spot and a place label exist, it shows a QuotePin with the text of the
 * spot's first referenced line and the onBack callback. Next comes a bordered card that draws the
 * note's blocks in order, and then the credit.
 */
package com.ixdevia.student.spike.resources

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdevia.student.spike.ui.card.MathText
import com.ixdevia.student.spike.ui.theme.Bl
import com.ixdevia.student.spike.ui.theme.BlColors

/**
 * A note resource: an optional pin back to the quoted line, the note's text and
 * math blocks in a card, then its credit.
 */
@Composable
internal fun ColumnScope.NoteSheetBody(
    res: Res,
    note: ResPayload.Note,
    scope: ResScope,
    view: ResView,
    colors: BlColors,
    onBack: () -> Unit,
) {
    // No pin is drawn when either lineSpot or placeLabel returns null.
    val spot = scope.lineSpot(view)
    if (spot != null) {
        // The pin quotes only the first of spot.refs, even when the spot refers to several lines.
        scope.placeLabel(spot.refs)?.let { QuotePin(it, scope.lineText(spot.refs.first()), onBack) }
    }

    // Background and border share the same 14dp rounded shape so their edges line up.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.card, RoundedCornerShape(14.dp))
            .border(1.dp, colors.cardBorder, RoundedCornerShape(14.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp)
            .testTag("res-note-body"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Text blocks draw left-aligned at 17sp. Math blocks draw centred at 18sp in their display
        // form, while their contentDescription keeps the raw LaTeX for accessibility services.
        for (block in note.blocks) when (block) {
            is NoteBlock.Text -> Text(
                text = block.bn,
                style = Bl.type.body.copy(fontSize = 17.sp, lineHeight = 30.sp),
                color = colors.textMain,
            )
            is NoteBlock.Math -> Text(
                text = MathText.display(block.latex),
                style = Bl.type.body.copy(fontSize = 18.sp, lineHeight = 30.sp),
                color = colors.textMain,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { contentDescription = block.latex },
            )
        }
    }

    // The credit from ResourceText.credit is passed through as is, even when null.
    CreditBlock(ResourceText.credit(res))
}
