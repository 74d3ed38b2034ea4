package com.ixdevia.student.spike.ask

/**
 * Side data for one assistant turn: where the answer came from and the page
 * lines it rests on.
 */
data class TurnTrace(
    val src: String,
    val lines: List<AskAiPageLines> = emptyList(),
    val bookId: String? = null,
    val code: String? = null,
) {
    /** Wire tags for [src]. */
    companion object {
        /**
         * The server tag is "ask", not the constant's name; the other tags match their names.
         */
        const val SERVER = "ask"
        const val LOCAL = "local"
        const val CACHE = "cache"
        const val DEVICE = "device"
    }
}
