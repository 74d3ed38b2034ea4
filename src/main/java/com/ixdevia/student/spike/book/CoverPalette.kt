package com.ixdevia.student.spike.book

import androidx.compose.ui.graphics.Color
import com.ixdevia.student.spike.ui.theme.BookTokens

/**
 * Cover palette: every book has a stable slot (0..7). Resolve a unique slot across books
 * so two own books never share a cover.
 *
 * LIGHT/DARK are thin aliases over the BookTokens.COVER_* ladders.
 */
object CoverPalette {
    const val SLOTS = 8

    val LIGHT: List<Color> get() = BookTokens.COVER_LIGHT
    val DARK: List<Color> get() = BookTokens.COVER_DARK

    /** Books are taken in sorted order; each probes forward past the slots already taken by the books before it. */
    fun slot(bookId: String, siblings: List<String> = emptyList()): Int {
        val taken = HashSet<Int>()
        // Sorting gives every caller the same order, so a book's slot depends only on the sibling
        // set.
        val order = (siblings + bookId).distinct().sorted()
        for (id in order) {
            var s = Math.floorMod(id.hashCode(), SLOTS)
            // Once all eight slots are taken the probe is skipped, so later books share slots
            // rather than looping forever.
            if (taken.size < SLOTS) while (s in taken) s = (s + 1) % SLOTS
            if (id == bookId) return s
            taken.add(s)
        }
        return Math.floorMod(bookId.hashCode(), SLOTS)
    }

    /**
     * floorMod folds any slot, even negative, into 0..7; e.g. -1 gives 7.
     */
    fun color(slot: Int, dark: Boolean): Color = (if (dark) DARK else LIGHT)[Math.floorMod(slot, SLOTS)]
}
