package com.ixdevia.student.spike.ask

/**
 * The capture level granted for one book. Wire values are lowercase; rank is the ladder order
 * so [atLeast] answers "is this level reached".
 */
enum class AskLevel(val wire: String) {
    Off("off"),
    Selection("selection"),
    Book("book"),
    Cross("cross");

    /**
     * Rank follows declaration order, so reordering entries changes atLeast;
     * Book.atLeast(Selection) is true.
     */
    val rank: Int get() = ordinal

    fun atLeast(other: AskLevel): Boolean = rank >= other.rank

    companion object {
        /**
         * Unknown or null wire values give null.
         */
        fun of(wire: String?): AskLevel? = entries.firstOrNull { it.wire == wire }
    }
}
