package com.ixdevia.student.spike.ask

/**
 * One turn of an ask thread.
 *
 * @property q the student's question text.
 * @property via how the turn was answered.
 * @property at epoch millis.
 * @property st [TurnState].
 * @property reply the stored reply, if any.
 * @property local the local turn, if any.
 * @property failure the failure, if any.
 * @property retryable whether `retry` is offered.
 * @property sends how many sends this turn has cost so far.
 * @property trace the turn trace, if any.
 */
data class AskTurnRecord(
    val q: String,
    val via: Via,
    val at: Long,
    val st: TurnState,
    val reply: StoredReply? = null,
    val local: LocalTurn? = null,
    val failure: AskAiFailure? = null,
    val retryable: Boolean = false,
    val sends: Int = 0,
    val trace: TurnTrace? = null,
)
