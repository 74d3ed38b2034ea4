package com.ixdevia.student.spike.reader

import androidx.compose.runtime.Composable
import com.ixdevia.student.spike.ui.icons.AskIcons
import com.ixdevia.student.spike.ask.AskThread
import com.ixdevia.student.spike.ui.clean.RowLead
import com.ixdevia.student.spike.ui.icons.BlIcons

/**
 * The leading icon of a passage sheet row: a row with an ask thread gets the ask icon,
 * otherwise it shows the pencil.
 */
private class PassageSheetRowIcon(
    private val alap: AskThread?,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Only a non-null ask thread switches the lead to the ask icon; a null thread always gets
        // the pencil.
        RowLead(if (alap != null) AskIcons.messageCircle else BlIcons.pencil)
    }
}
