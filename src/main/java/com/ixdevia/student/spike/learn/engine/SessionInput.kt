package com.ixdevia.student.spike.learn.engine

/**
 * Typed input into a session advance.
 */
sealed interface SessionInput {
    /** Student taps Start (after reading the preamble). */
    data object Begin : SessionInput

    // Delivered-card navigation
    data object Next : SessionInput
    /**
     * Hint and Reveal carry no payload, so each is one shared instance.
     */
    data object Hint : SessionInput
    data object Reveal : SessionInput

    // TEACH flow: signal that it has been read, then advance.
    data object OpenTeaching : SessionInput

    // WORKED flow
    data object NextWorkedStep : SessionInput

    // SOLUTION ladder: reveal the next solution step.
    data object SolutionNext : SessionInput

    /** Recall-style self-grade. */
    data class SelfMarked(val mark: SelfMark) : SessionInput

    /** Recall-style self-confidence. */
    data class SelfConfidence(val confidence: Confidence) : SessionInput

    /** Opt out of rating a recall card. */
    data object SelfSkip : SessionInput

    // External-action metadata.
    data object ReadOpened : SessionInput
    /**
     * Kept apart from ReadOpened, so opening a read and finishing it arrive as two separate
     * inputs.
     */
    data object ReadDone : SessionInput
    data object OtherBooksOpened : SessionInput
    data object AskOpened : SessionInput

    /** Student picked an option on a multiple-choice card. */
    data class Choice(val optionId: String) : SessionInput

    // Attempt-card submissions.
    data class Submit(val confidence: Confidence) : SessionInput
    /**
     * Unlike Submit, a skip carries no Confidence; it is distinct from SelfSkip, which opts out of
     * rating a recall card.
     */
    data object Skip : SessionInput

    /** The student left before finishing. */
    data object Pause : SessionInput
}
