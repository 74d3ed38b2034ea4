package com.ixdevia.student.spike.learn.engine

import org.json.JSONException

/**
 * Runs an exam sitting as transitions over [ExamState].
 */
interface ExamDriver {

    /**
     * Builds the first transition of a sitting for [format] and [config].
     */
    fun start(format: ExamFormat, config: ExamConfig): ExamTransition

    /**
     * Re-enters a sitting from [state].
     */
    fun resume(state: ExamState): ExamTransition?

    /**
     * Advances the sitting on user input.
     */
    fun apply(state: ExamState, input: ExamInput): ExamTransition

    /**
     * Summary score of [state].
     */
    @Throws(JSONException::class)
    fun score(state: ExamState): ExamScore

    /**
     * Availability rows for the given [topics].
     */
    fun availability(topics: List<String>): List<ExamAvailability>
}
