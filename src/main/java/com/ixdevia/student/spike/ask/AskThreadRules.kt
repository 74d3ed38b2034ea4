package com.ixdevia.student.spike.ask

/** The rules of one Ask thread, as pure functions over its turns. */
object AskThreadRules {
    /** Questions a thread holds ([AskThreadCopy.CAP_TITLE]); then a new thread starts. */
    const val CAP = 10

    /** From this many questions left, the composer says how many remain. */
    const val LEFT_NOTE = 3

    private val NEXT = Regex("পরের|তারপর|এরপর|next|continue", RegexOption.IGNORE_CASE)

    /** The form chip labels and sent text are compared in. */
    fun norm(text: String): String = AskLogic.clean(text).lowercase()

    /** The newest thread at [key]'s position. */
    fun newestFor(threads: List<AskThread>, key: AskThreadKey): AskThread? =
        threads.filter { it.key.id == key.id }.maxByOrNull { it.createdAt }

    /** Questions asked in the thread. */
    fun used(t: AskThread): Int = t.turns.size

    fun capped(t: AskThread): Boolean = used(t) >= CAP

    /** An answer is still coming. */
    fun busy(t: AskThread): Boolean = t.turns.any { it.st == TurnState.Pending }

    /** Text that speaks of distress: it is never held back behind a running answer. */
    fun care(text: String): Boolean = AskCareCheck.level(text) != AskCareCheck.Level.None

    /** Why [q] cannot be asked in [t] now, or null. A fresh thread takes no one-word question. */
    fun refusal(t: AskThread, q: String): String? = when {
        busy(t) -> AskThreadCopy.BUSY
        capped(t) -> AskThreadCopy.CAPPED
        t.turns.none { it.st != TurnState.Error } && AskLogic.words(q) < AskLogic.MIN_WORDS && !care(q) ->
            AskThreadCopy.MORE_WORDS
        else -> null
    }

    /** The questions a thread opens with, by what it is about. */
    fun starters(t: AskThread, mcq: Boolean): List<String> = when (t.key) {
        is AskThreadKey.Topic -> AskThreadCopy.STARTERS_TOPIC
        is AskThreadKey.Question -> AskThreadCopy.STARTERS_QUESTION
        is AskThreadKey.Line -> if (mcq) AskThreadCopy.STARTERS_MCQ else AskThreadCopy.STARTERS_LINE
    }

    /**
     * The chips offered after the last turn: care chips after a wellbeing reply, the answer chip
     * and the hint after a withheld answer, the reply's own follow-ups (and the picture chip)
     * after an answer; otherwise the [starters]. None before the first turn or while busy.
     */
    fun chips(t: AskThread, starters: List<String>, answerChip: String?, canDraw: Boolean): List<String> {
        val last = t.turns.lastOrNull() ?: return emptyList()
        if (busy(t)) return emptyList()
        val reply = last.reply
        val own = when {
            reply?.kind == ReplyKind.Wellbeing -> AskThreadCopy.CARE_CHIPS
            reply?.kind == ReplyKind.Withheld -> listOfNotNull(answerChip, AskThreadCopy.HINT_CHIP)
            reply?.answered == true ->
                reply.chips + if (AskDrawRules.pictureChip(t, canDraw)) listOf(AskDrawCopy.CHIP) else emptyList()
            else -> emptyList()
        }
        return own.ifEmpty { starters }
    }

    /** The composer's note on the questions left, once few are. */
    fun leftNote(t: AskThread): String? =
        (CAP - used(t)).takeIf { it in 1..LEFT_NOTE }?.let { AskThreadCopy.left(it) }

    /** The first turn whose answer starts open: the [open] newest answers are, older ones fold. */
    fun openFrom(t: AskThread, open: Int): Int {
        val answered = t.turns.indices.filter { t.turns[it].reply?.answered == true }
        return answered.getOrNull(answered.size - open) ?: 0
    }

    /** The label over turn [i]'s answer card: where it came from, and whether it followed earlier turns. */
    fun label(t: AskThread, i: Int): String {
        val r = t.turns.getOrNull(i)?.reply ?: return AskThreadCopy.LABEL_AI
        val base = when {
            r.origin == AskAiJson.ORIGIN_GENERAL -> AskThreadCopy.LABEL_GENERAL
            r.origin == AskAiJson.ORIGIN_MIXED -> AskThreadCopy.LABEL_MIXED
            r.books > 1 -> AskThreadCopy.labelBooks(r.books)
            r.cites.isNotEmpty() -> AskThreadCopy.LABEL_BOOK
            else -> AskThreadCopy.LABEL_AI
        }
        return if (r.historyKept > 0) base + AskThreadCopy.LABEL_FOLLOW else base
    }

    /** An answer as one plain line: paragraphs joined, TeX through [math], markers dropped. */
    fun plainAnswer(answer: String, math: (String) -> String): String =
        AskAiText.paragraphs(answer).joinToString(" ") { p ->
            val runs = AskAiText.runs(p.replace("$$", "$"))
            (0 until runs.length()).joinToString("") { k ->
                val run = runs.getJSONObject(k)
                when (run.optString("type")) {
                    "math" -> math(run.getString("latex"))
                    "text" -> run.getString("text")
                    else -> " "
                }
            }
        }.replace(Regex("\\s+"), " ").trim()

    /**
     * The check the newest answer set, while it waits for its reply: null once a check turn got it
     * right or ended it, or when a newer answer set none.
     */
    fun armedCheck(t: AskThread): ArmedCheck? {
        var wrongs = 0
        for (i in t.turns.indices.reversed()) {
            val turn = t.turns[i]
            val local = turn.local
            if (local?.kind == LocalKind.Check) {
                if (local.right || local.final) return null
                if (local.result == "wrong") wrongs++
                continue
            }
            val reply = turn.reply ?: continue
            if (turn.st == TurnState.Ok && reply.answered) return reply.check?.let { ArmedCheck(i, it, wrongs) }
        }
        return null
    }

    /** The item the thread last guarded or practised, newest first. */
    fun guardItem(t: AskThread): String? =
        t.turns.asReversed().firstNotNullOfOrNull { it.reply?.guardItem ?: it.local?.item }

    /** Wrong picks on [item] so far. */
    fun wrongTries(t: AskThread, item: String): Int =
        t.turns.count { it.local?.kind == LocalKind.Attempt && it.local.item == item && it.local.result == "wrong" }

    /** The question asked just before turn [i]. */
    fun previousQuestion(t: AskThread, i: Int): String? = t.turns.getOrNull(i - 1)?.q

    /** The lines the newest earlier answer carried. */
    fun carried(t: AskThread, i: Int): List<String> =
        t.turns.take(i).asReversed().firstNotNullOfOrNull { it.reply?.carried?.takeIf(List<String>::isNotEmpty) }.orEmpty()

    /** The message asks to go on to the next lines. */
    fun isNext(question: String): Boolean = NEXT.containsMatchIn(question)

    /**
     * The turns before [i] as conversation memory: the newest [AskAiLogic.MAX_HISTORY] with
     * thread-1, else [AskAiLogic.MAX_HISTORY_LEGACY]. A FAQ turn travels as its reference only
     * while insights are on.
     */
    fun history(t: AskThread, i: Int, thread1: Boolean, insights: Boolean): List<AskAiTurn> =
        AskAiLogic.history(
            t.turns.take(i).map { r ->
                AskAiTurn(
                    question = r.q,
                    answer = r.reply?.takeIf { it.answered }?.answer,
                    sig = r.reply?.sig,
                    local = r.local?.entry,
                    faq = if (insights && r.via == Via.Faq) AskLog.faqRef(t) else null,
                )
            },
            if (thread1) AskAiLogic.MAX_HISTORY else AskAiLogic.MAX_HISTORY_LEGACY,
        )
}
