package com.ixdevia.student.spike.ask

/**
 * The plug point the Ask AI engine calls to get an answer.
 */
interface AskAiClient {
    /**
     * Ask [request].
     */
    suspend fun ask(request: AskAiRequest): AskAiReply

    /**
     * [ask], plus whether the attempt is known to be logged (see
     * [ApiException.Http.logged]). The default always reports `false`.
     */
    suspend fun askLogged(request: AskAiRequest): Pair<AskAiReply, Boolean> = ask(request) to false
}
