/*
 * Draws three parts in order into the caller's column: the count line, the notes carried by
 * StartSheetUi, and a fixed amber clock note. Every test tag starts with ui.tag, so each sheet's
 * pieces can be told apart.
 */
package com.ixdevia.student.spike.bank

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight

import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.theme.Bl
import com.ixdevia.student.spike.ui.theme.BlColors

/**
 * The pre-start sheet's info: the count line ("গোনা হচ্ছে…" while counting),
 * the sheet's notes, and the pre-start note.
 */
internal class StartSheetInfoContent(
    private val ui: StartSheetUi,
    private val colors: BlColors,
    private val preStartLine: String,
) {
    @Composable
    fun ColumnScope.Content() {
    // A null count shows the placeholder in its place, in the same style and under the same test
    // tag.
    Text(
        text = ui.count ?: "গোনা হচ্ছে…",
        color = colors.textMain,
        fontWeight = FontWeight.SemiBold,
        style = Bl.type.body,
        modifier = Modifier.testTag("${ui.tag}-count"),
    )
    // Each pair splits into text and tone. Notes are tagged by position, so the second is
    // "<tag>-note-1".
    ui.notes.forEachIndexed { index, (text, tone) ->
        BankNote(text, tone, testTag = "${ui.tag}-note-$index")
    }
    // Always drawn after the notes, whatever notes there are, with an amber tone and a clock icon.
    BankNote(
        text = preStartLine,
        tone = BankTone.Amber,
        leadingIcon = BlIcons.clock,
        testTag = "${ui.tag}-prestart",
    )
    }
}
