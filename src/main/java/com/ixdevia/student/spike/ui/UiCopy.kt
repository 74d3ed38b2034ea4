/*
 * Holds the app's user-facing strings, mostly Bangla, as compile-time constants on one object.
 */
package com.ixdevia.student.spike.ui

/** User-facing copy for student text. */
object UiCopy {
    const val APP_NAME = "Boial"
    /**
     * SURE and GUESS name the two confidence choices, and the *_DESCRIPTION and *_NEXT_DESCRIPTION
     * constants below are longer variants of the same pair.
     */
    const val SURE = "নিশ্চিত"
    const val GUESS = "আন্দাজ"
    const val CLOSE = "বন্ধ করো"
    const val OFFLINE_TITLE = "ইন্টারনেট সংযোগ নেই"
    const val OFFLINE_BODY = "এই অংশটার জন্য ইন্টারনেট লাগে। সংযোগ ফিরলে আবার চেষ্টা করো।"
    const val ERROR_TITLE = "কিছু একটা গড়বড় হয়েছে"
    const val ERROR_RETRY = "আবার চেষ্টা করো"
    const val BACK = "ফিরে যাও"
    const val SUBMIT = "জমা দাও"
    const val NEXT = "পরেরটা"
    const val LOADING = "লোড হচ্ছে"
    const val XP = "XP"
    const val SURE_DESCRIPTION = "নিশ্চিত হয়ে জমা দাও"
    const val GUESS_DESCRIPTION = "আন্দাজে জমা দাও"
    const val SURE_NEXT_DESCRIPTION = "নিশ্চিত হয়ে পরেরটায় যাও"
    const val GUESS_NEXT_DESCRIPTION = "আন্দাজে পরেরটায় যাও"
    const val CONFIDENCE_EXPLAINER = "নিশ্চিত = বই না দেখে আবার পারবে · আন্দাজ = পুরো নিশ্চিত না"
    const val CONFIDENCE_PICK_FIRST = "আগে একটা উত্তর বাছো"
    const val CONFIDENCE_PROMPT_SUBMIT = "কতটা নিশ্চিত? বাছলেই জমা হবে"
    const val CONFIDENCE_PROMPT_NEXT = "কতটা নিশ্চিত? বাছলেই পরেরটায় যাবে"
    /**
     * BOARD_STATE_EMPTY, SCRATCH, CLOSED and REOPENED repeat the words stored in BoardCellState's
     * Empty, Scratch, Closed and Reopened entries word for word. Changing one copy without the
     * other makes the two sets of state labels disagree.
     */
    const val BOARD_STATE = "অবস্থা"
    const val BOARD_STATE_EMPTY = "নতুন"
    const val BOARD_STATE_SCRATCH = "চেনা"
    const val BOARD_STATE_CLOSED = "পারি"
    const val BOARD_STATE_REOPENED = "রিভিশন লাগবে"
    const val BOARD_DUE = "রিভিশন বাকি"
    const val BOARD_SEALED = "টপিক আয়ত্ত।"
    const val BOARD_BOSS_NOT_YET = "বস চ্যালেঞ্জ এখনো বাকি।"
    const val BOARD_BOSS_PASSED = "বস চ্যালেঞ্জ পার হয়েছে।"
    const val BOARD_EMPTY_RING = "এখনো প্রশ্ন নেই"
    const val PENDING_CHECK = "যাচাই বাকি"
}
