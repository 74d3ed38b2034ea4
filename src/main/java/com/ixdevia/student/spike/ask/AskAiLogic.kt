package com.ixdevia.student.spike.ask

/**
 * History cleaning, body-byte accounting, and the deterministic body fitter.
 * The fitter trims in priority order to stay within the body budget:
 *  1. strip the answers of older answered history turns,
 *  2. drop answerless, non-faq history turns, oldest first,
 *  3. drop covered pages that are neither focus nor hit,
 *  4. drop trailing passages, down to the [FIT_MIN_PASSAGES] floor,
 *  5. strip, then drop, the penultimate answered turn,
 *  6. last resort, empty the history array.
 */
object AskAiLogic {

    const val BODY_BUDGET = 31 * 1024   // 31744 bytes
    const val MAX_PASSAGES = 8
    const val FIT_MIN_PASSAGES = 3
    const val MAX_HISTORY = 9
    const val MAX_HISTORY_LEGACY = 3
    const val MAX_TEXT = 1500
    const val MAX_LINES_PER_PASSAGE = 16
    const val MAX_PAGE = 12
    const val MAX_SCOPE = 200

    const val MAX_FOCUS_PAGES = 4
    const val MAX_FOCUS_LINES = 24
    const val MAX_TOTAL = 9000

    /** Cleaned history, oldest first, for the wire. Keeps the LATEST [max]
     *  turns.
     *
     *  A faq turn keeps only its faq id; a turn with a cleaned answer keeps
     *  the answer and `sig` and drops `local`; otherwise a turn keeps its
     *  `local` move when that move's kind and result are known. */
    fun history(turns: List<AskAiTurn>, max: Int = MAX_HISTORY): List<AskAiTurn> =
        turns.mapNotNull { turn ->
            val question = AskLogic.clean(
                turn.question.map { if (it.isISOControl()) ' ' else it }.joinToString(""),
            )
            // Empty questions are dropped before takeLast, so [max] counts only kept turns.
            if (question.isEmpty()) return@mapNotNull null
            // An answer that is blank after cleaning falls through to the `local` or bare-question
            // branch.
            val answer = turn.answer?.let { wireSafe(it).take(MAX_TEXT).trim() }
            val local = turn.local?.takeIf {
                it.kind in AskLocalEntry.KINDS && it.result in AskLocalEntry.RESULTS
            }
            when {
                // A faq turn travels as its id alone.
                turn.faq != null -> AskAiTurn(question = question, faq = turn.faq)
                !answer.isNullOrEmpty() -> AskAiTurn(question = question, answer = answer, sig = turn.sig)
                local != null -> AskAiTurn(question = question, local = local)
                else -> AskAiTurn(question = question)
            }
        }.takeLast(max)

    /** The exact on-wire body size — the same serialization that ships. */
    fun bytes(r: AskAiRequest): Int = AskAiJson.body(r).toByteArray(Charsets.UTF_8).size

    /** Deterministically fit [r] within [budget] bytes. Never drops the
     *  question; trims earlier turns / scope / passages first. */
    fun fit(r: AskAiRequest, budget: Int = BODY_BUDGET): AskAiRequest {
        var req = r
        // Each check re-serializes the whole body.
        fun fits() = bytes(req) <= budget

        if (fits()) return req
        // 1. strip answers from answered history turns, oldest first, keeping
        //    the two most recent answers.
        val answered = req.history.indices.filter { req.history[it].answer != null }
        // The indices are taken once before the loop, and the two most recent answered turns are
        // kept for step 5.
        for (i in answered.dropLast(2)) {
            val h = req.history.toMutableList()
            // Rebuilding from the question alone also drops `sig`, and the turn now has neither
            // answer nor faq, so step 2 may later remove it entirely. Indices stay valid because
            // the list length is unchanged.
            h[i] = AskAiTurn(question = h[i].question)
            req = req.copy(history = h)
            if (fits()) return req
        }
        // 2. drop history turns with neither answer nor faq, oldest first.
        while (true) {
            // Each pass removes one turn, so the loop ends once no answerless, non-faq turn is
            // left.
            val anchor = req.history.indexOfFirst { it.answer == null && it.faq == null }
            if (anchor < 0) break
            req = req.copy(history = req.history.filterIndexed { i, _ -> i != anchor })
            if (fits()) return req
        }
        // 3. drop scope-covered pages that are neither focus nor hit.
        if (req.covered.any { !it.focus && !it.hit }) {
            req = req.copy(covered = req.covered.filter { it.focus || it.hit })
            if (fits()) return req
        }
        // 4. drop trailing passages, down to the floor.
        while (req.passages.size > FIT_MIN_PASSAGES) {
            req = req.copy(passages = req.passages.dropLast(1))
            if (fits()) return req
        }
        // 5. strip the penultimate answered turn's answer, then drop that turn.
        val answeredNow = req.history.indices.filter { req.history[it].answer != null }
        if (answeredNow.size >= 2) {
            val index = answeredNow[answeredNow.size - 2]
            val h = req.history.toMutableList()
            h[index] = AskAiTurn(question = h[index].question)
            req = req.copy(history = h)
            if (fits()) return req
            // The stripped turn is still at [index], so removing by index drops that same turn.
            req = req.copy(history = req.history.filterIndexed { i, _ -> i != index })
            if (fits()) return req
        }
        // 6. last resort: empty the history array.
        req = req.copy(history = emptyList())
        // This may still exceed the budget. The question, covered focus or hit pages and the
        // passage floor are never trimmed.
        return req
    }

    /** Replace control characters other than \n and \t in [text] with
     *  spaces, keeping line breaks. */
    fun wireSafe(text: String): String =
        text.map { if (it.isISOControl() && it != '\n' && it != '\t') ' ' else it }.joinToString("")
}
