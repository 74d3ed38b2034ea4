/*
 * Counts a code point as token material when it is a letter, a digit, or a non-spacing or spacing
 * combining mark.
 */
package com.ixdevia.student.spike.learn.bookdata

/** Which code points make up search tokens: letters, digits and the combining marks of a script. */
object TokenClasses {
    fun isTokenChar(cp: Int): Boolean = Character.isLetterOrDigit(cp) || when (Character.getType(cp)) {
        // Bengali vowel signs and the virama are marks; they belong to the word they sit in.
        Character.NON_SPACING_MARK.toInt(), Character.COMBINING_SPACING_MARK.toInt() -> true
        else -> false
    }
}
