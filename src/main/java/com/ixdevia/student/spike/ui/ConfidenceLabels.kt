package com.ixdevia.student.spike.ui

/**
 * Text for the confidence gate: the gated [action], a description for each
 * of its two choices, and the [prompt] asking how sure the student is.
 */
data class ConfidenceLabels(
    val action: String,
    val sureDescription: String,
    val guessDescription: String,
    val prompt: String = "কতটা নিশ্চিত? বাছলেই জমা হবে",
) {
    /**
     * Submit repeats the default prompt, so its text stays fixed even if the default changes. Next
     * overrides the prompt with its own wording.
     */
    companion object {
        /** Labels for a gate on the Submit action. */
        val Submit = ConfidenceLabels(
            action = "জমা দাও",
            sureDescription = "নিশ্চিত হয়ে জমা দাও",
            guessDescription = "আন্দাজে জমা দাও",
            prompt = "কতটা নিশ্চিত? বাছলেই জমা হবে",
        )

        /** Labels for a gate on the Next action. */
        val Next = ConfidenceLabels(
            action = "পরেরটা",
            sureDescription = "নিশ্চিত হয়ে পরেরটায় যাও",
            guessDescription = "আন্দাজে পরেরটায় যাও",
            prompt = "কতটা নিশ্চিত? বাছলেই পরেরটায় যাবে",
        )
    }
}
