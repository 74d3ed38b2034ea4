/*
 * Tests that PrintedTaps.parse resolves a link under the printed base only to what the current
 * card JSON offers. `card` builds a printed card with option A in a chosen state, option B idle,
 * freshKey q1, a report action and two labelled parts.
 */
package com.ixdevia.student.spike.ui.card

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrintedTapsTest {
    private val base = "https://appassets.androidplatform.net/printed"

    private fun card(optionState: String) = """{"mode":"printed","freshKey":"q1","actions":["report"],
        "options":[{"label":"A","state":"$optionState"},{"label":"B","state":"idle"}],
        "answer":{"collapsed":true},"parts":[{"label":"ক"},{"label":"খ"}]}"""

    @Test
    fun onlyWhatTheCurrentCardPrintsResolvesToATap() {
        val live = card("idle")
        assertEquals(PrintedTap.Option("A"), PrintedTaps.parse("$base/option/A", live))
        assertNull(PrintedTaps.parse("$base/option/C", live))
        assertEquals(PrintedTap.Report("q1"), PrintedTaps.parse("$base/report/q1", live))
        // The parts query is percent-encoded UTF-8 and comes back as the part label.
        assertEquals(PrintedTap.Reveal("q1", listOf("খ")), PrintedTaps.parse("$base/reveal/q1?parts=%E0%A6%96", live))
        // Once an option is graded none of them is live, so a stale tap is no answer.
        assertNull(PrintedTaps.parse("$base/option/A", card("correct")))
        // A link on another host is rejected even though its path matches.
        assertNull(PrintedTaps.parse("https://evil.example/printed/option/A", live))
    }
}
