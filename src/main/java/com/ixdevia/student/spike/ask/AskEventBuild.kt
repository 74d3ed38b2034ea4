package com.ixdevia.student.spike.ask

import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.bookdata.LoadedPaper

/**
 * AskEventBuild — pair an [AskTurnRecord] with its owning [AskThread] (whose [AskThreadKey]
 * gives the entry mode) and stamp out a finished, bounded, schema-valid [AskEvent.Turn].
 * Every event goes through [AskEventJson.bounded] and is then checked with
 * [AskEventJson.valid].
 */
object AskEventBuild {

    const val DRAW_FAIL = "fail"
    const val DRAW_HIDDEN = "hidden"
    const val DRAW_SHOWN = "shown"
    const val DRAW_TWEAK = "tweak"
    const val DRAW_VIEW = "view"
    const val SIG_CITE = "cite"
    const val SIG_COPY = "copy"
    const val SIG_CUE = "cue"
    const val SIG_FAQ_OPEN = "faq-open"
    const val SIG_NEW_THREAD = "new-thread"
    const val SIG_REPORT = "report"
    const val SIG_STOP = "stop"

    /**
     * The lines an entry was about, grouped by page, ordered by each page's current line
     * order (unknown lines last) and capped by [cap]. A page's revision is only stamped
     * when the shelf resolves that page.
     */
    fun lines(key: AskThreadKey, papers: List<LoadedPaper>): List<AskAiPageLines> {
        val refs: List<LineRef> = when (key) {
            is AskThreadKey.Line -> key.refs.mapNotNull { LineRef.parse(it) }
            is AskThreadKey.Question -> runCatching { BookAskLogic.aboutLines(papers, key.freshKey) }
                .getOrDefault(emptyList())
            is AskThreadKey.Topic -> emptyList()
        }
        if (refs.isEmpty()) return emptyList()
        val shelf = AskShelf(papers)
        val byPage = LinkedHashMap<String, MutableList<LineRef>>()
        // The LinkedHashMap keeps pages in first-seen order, so cap's take(4) keeps the first four
        // pages the refs mention.
        refs.distinct().forEach { byPage.getOrPut(it.pageId) { mutableListOf() }.add(it) }
        val pages = byPage.map { (pageId, pageRefs) ->
            val page = runCatching { shelf.page(pageId)?.second }.getOrNull()
            val order = page?.lines?.associateBy({ it.ref }, { it.order }).orEmpty()
            AskAiPageLines(
                pageId = pageId,
                revision = page?.revision,
                lineKeys = pageRefs.sortedBy { order[it] ?: Int.MAX_VALUE }.map { it.lineKey },
            )
        }
        return cap(pages)
    }

    /** The book an entry was about: the key's own book id, else the book the current shelf
     *  resolves for the key's first line, else null. */
    fun bookOf(key: AskThreadKey, papers: List<LoadedPaper>): String? {
        key.bookId?.let { return it }
        val live = when (key) {
            is AskThreadKey.Line -> key.refs.firstNotNullOfOrNull { LineRef.parse(it) }
            is AskThreadKey.Question -> runCatching {
                // If line lookup fails, the result is null, so bookOf returns null rather than
                // throwing.
                BookAskLogic.aboutLines(papers, key.freshKey).firstOrNull()
            }.getOrNull()
            is AskThreadKey.Topic -> null
        } ?: return null
        return runCatching { AskShelf(papers).bookOf(live) }.getOrNull()
    }

    /** Apply the schema caps: at most 4 pages and 24 distinct line keys in total; pages left empty are dropped. */
    fun cap(pages: List<AskAiPageLines>): List<AskAiPageLines> {
        // One budget of 24 keys is shared across pages in order. For example, pages holding 20 and
        // 10 keys keep 20 and then 4. Once the budget is spent, take(0) leaves later pages empty,
        // and they are dropped.
        var budget = AskEventJson.MAX_LINES
        return pages.take(AskEventJson.MAX_PAGES).mapNotNull { p ->
            val kept = p.lineKeys.distinct().take(budget)
            if (kept.isEmpty()) null
            else { budget -= kept.size; p.copy(lineKeys = kept) }
        }
    }

    /** A turn's state and reply kind or failure → its wire status (+ optional reason code). */
    fun status(rec: AskTurnRecord): Pair<String, String?> {
        return when (rec.st) {
            TurnState.Stopped -> "stopped" to null
            TurnState.Local -> "local" to null
            // A turn still pending when its event is built is logged as aborted.
            TurnState.Pending -> "aborted" to null
            TurnState.Ok -> when (rec.reply?.kind) {
                // Answered replies split into faq and answered on the reply's faq flag.
                ReplyKind.Answered -> (if (rec.reply?.faq == true) "faq" else "answered") to null
                ReplyKind.NotInBook -> "notInBook" to null
                ReplyKind.Declined -> "declined" to null
                ReplyKind.Wellbeing -> "wellbeing" to null
                ReplyKind.Withheld -> "withheld" to null
                ReplyKind.BookOff -> "refused" to "ASK_BOOK_AI_OFF"
                ReplyKind.SelectFirst -> "refused" to "ASK_SELECT_FIRST"
                // An Ok turn with no reply counts as failed.
                null -> "failed" to null
            }
            TurnState.Error -> when (rec.failure) {
                AskAiFailure.Offline -> "offline" to null
                AskAiFailure.BookOff -> "refused" to "ASK_BOOK_AI_OFF"
                AskAiFailure.NothingAllowed -> "refused" to "ASK_NO_ALLOWED_PASSAGES"
                AskAiFailure.Stale -> "refused" to "ASK_CONTENT_STALE"
                AskAiFailure.Timeout -> "failed" to "TIMEOUT"
                AskAiFailure.Provider, null -> "failed" to null
            }
        }
    }

    /** Care level: the shipped disclosure where one exists (wellbeing decline), else the local check. */
    fun care(rec: AskTurnRecord): String {
        val reply = rec.reply
        if (reply != null && reply.kind == ReplyKind.Wellbeing) {
            // For wellbeing replies, the reply's urgent flag decides the level, and the question
            // is not checked.
            return if (reply.urgent) "urgent" else "mild"
        }
        return when (AskCareCheck.level(rec.q)) {
            AskCareCheck.Level.Urgent -> "urgent"
            AskCareCheck.Level.Mild -> "mild"
            AskCareCheck.Level.None -> "none"
        }
    }

    /**
     * One finished turn's event. Returns null if the thread id doesn't match
     * [AskLog.THREAD], the index is outside 0..31, the question is blank, or the
     * bounded event fails validation. A turn with no resolvable book is still a valid
     * event, just without book lines.
     */
    fun turn(
        id: String,
        at: Long,
        t: AskThread,
        i: Int,
        rec: AskTurnRecord,
        src: String,
        lines: List<AskAiPageLines>,
        bookId: String?,
        code: String?,
    ): AskEvent.Turn? {
        if (!AskLog.THREAD.matches(t.id)) return null
        if (i !in 0..AskLog.MAX_TURN || rec.q.isBlank()) return null
        val (aiStatus, declineCode) = status(rec)
        val local = rec.local
        val reply = rec.reply
        // Book precedence is the caller's book, then the key's own book, then the thread's origin
        // book.
        val book = bookId ?: t.key.bookId ?: t.originBook
        val turn = AskEvent.Turn(
            id = id,
            at = at,
            thread = t.id,
            turn = i,
            turnAt = rec.at,
            attempt = AskLog.attempt(rec),
            src = src,
            key = AskLog.keyKind(t.key),
            bookId = book,
            topicId = t.topicId,
            questionId = AskLog.questionId(t.key),
            lines = if (book == null) emptyList() else lines,
            q = AskLogic.clean(rec.q).take(AskEventJson.MAX_Q),
            via = rec.via.wire,
            chip = if (rec.via == Via.Chip) AskLog.chipKind(rec.q) else null,
            status = aiStatus,
            code = code ?: declineCode,
            // The answer's care level, not only the asker's question.
            care = care(rec),
            local = local?.entry,
            // Only answered replies and non-urgent wellbeing replies keep an answer preview.
            a = reply?.takeIf {
                it.kind == ReplyKind.Answered || (it.kind == ReplyKind.Wellbeing && !it.urgent)
            }?.answer?.takeIf { it.isNotBlank() },
            faq = AskLog.faqRef(t),
        )
        // Bound before validating: AskEventJson.valid rejects rather than truncates.
        val bounded = AskEventJson.bounded(turn) ?: return null
        val fixed = if (AskEventJson.valid(bounded)) bounded else return null
        // The cast yields null if bounded returns an event that is not a Turn.
        return fixed as? AskEvent.Turn
    }

    /**
     * Replays every stored thread's non-pending turns into events, in thread order.
     * Each thread's lines and book are resolved once and shared by all its turns.
     */
    fun backfill(
        threads: List<AskThread>,
        papers: List<LoadedPaper>,
        at: Long,
        newId: () -> String,
    ): List<AskEvent> {
        val out = mutableListOf<AskEvent>()
        for (t in threads) {
            // A thread whose key yields no lines, or whose lines fail to resolve, still produces
            // events, just with empty bookLines.
            val lines = lines(t.key, papers)
            val book = bookOf(t.key, papers)
            t.turns.forEachIndexed { i, rec ->
                if (rec.st == TurnState.Pending) return@forEachIndexed
                turn(
                    id = newId(),
                    at = at,
                    t = t,
                    i = i,
                    rec = rec,
                    src = "backfill",
                    lines = lines,
                    bookId = book,
                    code = null,
                )?.let(out::add)
            }
        }
        return out
    }
}
