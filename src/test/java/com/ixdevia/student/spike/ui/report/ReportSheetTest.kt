/*
 * Tests ReportSheet and ReportForm. Submit stays disabled until a kind is picked. The note is
 * clamped to 500 code points and trimmed when sent, and a blank note is sent as null. A kind is
 * preselected only when Other is the sole choice.
 */
package com.ixdevia.student.spike.ui.report

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReportSheetTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun aKindMustBePickedAndTheNoteIsClampedThenTrimmed() {
        var sent: Pair<ReportKind, String?>? = null
        rule.setContent {
            // The send callback records the chosen kind and note for the assertions below.
            ReportSheet("পদার্থবিজ্ঞান · প্রশ্ন ৩", listOf(ReportKind.Text, ReportKind.Answer), { k, n -> sent = k to n }, {})
        }
        rule.onNodeWithTag("report-submit").assertIsNotEnabled()
        rule.onNodeWithTag("report-kind-answer").performClick()
        rule.onNodeWithTag("report-submit").assertIsEnabled()
        // 600 characters are typed; the box keeps 500 and the counter says so in Bengali digits.
        rule.onNodeWithTag("report-note").performTextInput("  " + "ক".repeat(598))
        rule.onNodeWithTag("report-counter").assertTextEquals("৫০০/৫০০")
        rule.onNodeWithTag("report-submit").performClick()
        assertEquals(ReportKind.Answer, sent?.first)
        // The box kept 2 spaces and 498 letters; trimming drops the spaces and leaves the 498
        // letters.
        assertEquals("ক".repeat(498), sent?.second)
    }

    @Test
    fun noteRulesCountCodePointsAndSendNothingBlank() {
        // One emoji as a surrogate pair: two UTF-16 chars, one code point.
        val face = "\uD83D\uDE00"
        // The cut never splits a surrogate pair: 499 letters and one emoji are 500 code points.
        assertEquals("ক".repeat(499) + face, ReportForm.clampNote("ক".repeat(499) + face + face))
        assertEquals(1, ReportForm.noteLength(face))
        // A whitespace-only note is sent as null.
        assertEquals(null, ReportForm.submittedNote("   "))
        // A list holding only Other starts on Other. With more than one kind nothing is
        // preselected.
        assertEquals(ReportKind.Other, ReportForm.initialKind(listOf(ReportKind.Other)))
        assertEquals(null, ReportForm.initialKind(listOf(ReportKind.Text, ReportKind.Other)))
    }
}
