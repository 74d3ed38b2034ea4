package com.ixdevia.student.spike.session

/** How one part of the item is shown, with the word displayed for it. */
enum class PartLook(val word: String) {
    /**
     * Reordering these entries changes their ordinals and compareTo results.
     */
    Correct("ঠিক"),

    GuessedRight("আন্দাজে ঠিক"),

    FollowThrough("আগের মান ধরে ঠিক"),

    Skipped("জানি না"),

    /** Nothing declared yet for this part. */
    NotYet("এখনো না"),
}
