/*
 * MathText.display renders a Greek letter command inside \mathrm or \boldsymbol as its glyph, and
 * `\,` as a space.
 */
package com.ixdevia.student.spike.ui.card

import org.junit.Assert.assertEquals
import org.junit.Test

class MathTextTest {
    @Test
    fun aGreekLetterInsideAnUprightOrBoldWrapperShowsAsItsGlyph() {
        assertEquals("5 Ω", MathText.display("5\\,\\mathrm{\\Omega}").text)
        assertEquals("α", MathText.display("\\boldsymbol{\\alpha}").text)
    }
}
