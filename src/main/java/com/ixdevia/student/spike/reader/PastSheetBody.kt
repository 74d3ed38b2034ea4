package com.ixdevia.student.spike.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.ixdevia.student.spike.ui.clean.CleanCta
import com.ixdevia.student.spike.ui.clean.CleanRow
import com.ixdevia.student.spike.ui.clean.RowLead
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.theme.Bl

/**
 * The past exam questions scoped to this passage: a header, then one row per
 * question with an optional meta line; tapping a row opens the question bank
 * with the preset. With no rows the sheet only offers the bank button, and
 * while the rows are not loaded it shows nothing.
 */
internal class PastSheetBody(
    private val list: List<PastRow>?,
    private val onBank: (String) -> Unit,
    private val preset: String,
) {

    @Composable
    fun Content() {
        val rows = list

        // Null means the rows are still loading and empty means they loaded with none; both skip
        // the header and the row list.
        if (rows == null || rows.isEmpty()) {
            // Only the loaded-but-empty case shows the bank button, so while loading the sheet
            // draws nothing.
            if (list != null) CleanCta(
                text = "\u09aa\u09cd\u09b0\u09b6\u09cd\u09a8 \u09ac\u09cd\u09af\u09be\u0982\u0995\u09c7 \u09a6\u09c7\u0996\u09cb",
                onClick = { onBank(preset) },
                modifier = Modifier.fillMaxWidth(),
                quiet = true,
                testTag = "past-bank",
            )
            return
        }

        Text(
            text = "\u098f\u0987 \u0985\u0982\u09b6 \u09a5\u09c7\u0995\u09c7 \u09af\u09c7\u09b8\u09ac \u09aa\u09b0\u09c0\u0995\u09cd\u09b7\u09be\u09df \u09aa\u09cd\u09b0\u09b6\u09cd\u09a8 \u098f\u09b8\u09c7\u099b\u09c7:",
            style = Bl.type.small,
            color = Bl.colors.textSub,
        )
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Every row opens the bank with the same preset rather than anything from the row. An
            // empty meta string becomes null, and only the final index gets last = true.
            rows.forEachIndexed { i, row ->
                CleanRow(
                    title = row.label,
                    subtitle = row.meta.takeIf { it.isNotEmpty() },
                    leading = { RowLead(BlIcons.pencil) },
                    onClick = { onBank(preset) },
                    noDivider = i == rows.lastIndex,
                    testTag = "past-row",
                )
            }
        }
    }
}
