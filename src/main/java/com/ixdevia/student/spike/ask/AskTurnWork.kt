package com.ixdevia.student.spike.ask

import com.ixdevia.student.spike.BuildConfig
import com.ixdevia.student.spike.learn.book.AskCoveredQuestion
import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.bookdata.SearchKey
import com.ixdevia.student.spike.learn.engine.StudyTime
import com.ixdevia.student.spike.learn.index.QKey
import com.ixdevia.student.spike.learn.store.LearningRepository
import com.ixdevia.student.spike.learn.store.LearningSnapshot

/**
 * Everything an ask turn needs to do beyond storing text: on-device
 * answering where the message can be graded, otherwise the AI.
 */
class AskTurnWork(
    private val repo: LearningRepository,
    private val snap: LearningSnapshot,
    private val thread: AskThread,
    private val i: Int,
    private val host: AskHost,
) {
    private val turn = thread.turns[i]
    /**
     * Only the turns before this one; the current turn is not part of the armed check or verdict
     * input.
     */
    private val before = thread.copy(turns = thread.turns.take(i))
    private val papers = snap.papers
    private val engine = repo.engine()
    private val shelf = AskShelf(papers)
    private val myBooks = snap.profile.myBooks

    /** The turn's real line pointers, and what is asked about without them. */
    private val selection: List<LineRef> =
        (thread.key as? AskThreadKey.Line)?.refs
            ?.mapNotNull { LineRef.parse(it) } ?: emptyList()
    private val questionKey: String? =
        (thread.key as? AskThreadKey.Question)?.freshKey
    /**
     * Computed only when no lines are selected, so selection and about are never both non-empty.
     */
    private val about: List<LineRef> =
        if (selection.isEmpty()) BookAskLogic.aboutLines(papers, questionKey) else emptyList()

    /** True when the request carried earlier turns of the thread. */
    private var followUp = false

    suspend fun run(): AskTurnRecord {
        val exclude = host.exclude
        // Answers already shown in this session are excluded as well.
        val exclusions = exclude + sessionExclusion(repo, engine)
        val ids = canonicalIds(exclusions)
        val ask = questionKey?.removePrefix("cq:")?.substringBefore('#')
        // If the covered lookup throws, no question counts as covered and the turn goes on.
        val covered = runCatching {
            engine.askCovered(snap.derived, ids, host.revealed, setOfNotNull(ask))
        }.getOrDefault(emptyList())
        // On-device answering, tried only for messages that can be graded.
        if (AskAttempt.gradable(turn.q)) {
            local(covered, ids)?.let {
                return turn.copy(
                    st = TurnState.Local, reply = null, local = it,
                    failure = null, retryable = false, trace = trace("local"),
                )
            }
        }
        return answerWithAi(exclusions, covered)
    }

    /**
     * What the turn was grounded on: the pages of the selected (or
     * asked-about) lines and the book they belong to. A failed post says
     * which code failed.
     */
    private fun trace(src: String, code: String? = null): TurnTrace {
        val facts = if (selection.isEmpty()) about else selection
        val grounds = runCatching { pageLines(facts) }.getOrDefault(emptyList())
        // The book falls back from the first line on the shelf to the key's book, then the
        // thread's origin book.
        val book = facts.firstNotNullOfOrNull { shelf.bookOf(it) }
            ?: thread.key.bookId ?: thread.originBook
        return TurnTrace(src = src, lines = grounds, bookId = book, code = code)
    }

    /**
     * On-device answering: the check sentence, an armed check, or a
     * many-choice pick graded locally. A right pick on a covered question
     * also records the reveal; a failure there does not fail the turn.
     */
    private suspend fun local(covered: List<AskCoveredQuestion>, session: Set<String>): LocalTurn? {
        val ask = turn.q
        val item = this.mcqItem()
        val seen = covered.map { it.canonicalQuestionId }.toSet()
        // The flow's own check sentence, compared in the same normalized form.
        if (AskThreadRules.norm(ask) ==
            AskThreadRules.norm("\u0986\u09ae\u09be\u09b0 \u0989\u09a4\u09cd\u09a4\u09b0 \u09ae\u09bf\u09b2\u09bf\u09df\u09c7 \u09a6\u09c7\u0996\u09cb")
        ) {
            // The check sentence opens practice on the current item.
            val trap = item?.takeUnless { it in session }
                ?.let { engine.askMcq(it, myBooks) } ?: return null
            // The check sentence yields null when there is no item, it was already shown, or no
            // question is built for it.
            return LocalTurn(kind = LocalKind.Prompt, item = trap.canonicalQuestionId)
        }
        // An armed check from the earlier turns grades this message first.
        val armedTurn = AskThreadRules.armedCheck(before)
        // A graded armed check returns before the current item is looked up, so it takes
        // precedence over a pick.
        armedTurn?.let { AskAttempt.check(ask, it) }?.let { return it }
        item ?: return null
        // An item already shown this session is not graded here; the turn falls through to the AI.
        if (item in session) return null
        val guard = engine.askMcq(item, myBooks) ?: return null
        AskAttempt.pick(ask, guard)?.let { pick ->
            val credited = item in seen
            // Credit is withheld when the item is one of the covered questions.
            val turn = AskAttempt.verdict(before, guard, pick, alreadyOpen = credited)
            if (turn.right && credited) {
                // A right answer on a covered question marks it as revealed.
                runCatching {
                    val now = repo.clock.now()
                    repo.recordReveal(
                        engine.revealEvent(QKey(item, null), null, SURFACE, now, repo.clock.zone()),
                    )
                }
            }
            return turn
        }
        return null
    }

    /** The current item for this turn's question, or null (nothing bound). */
    private fun mcqItem(): String? {
        val lines = BookAskLogic.questionLines(papers)
        return (if (selection.isEmpty()) about else selection)
            .firstNotNullOfOrNull { lines[it.value] } ?: AskThreadRules.guardItem(before)
    }

    private suspend fun answerWithAi(
        exclusion: Set<String>,
        covered: List<AskCoveredQuestion>,
    ): AskTurnRecord {
        val question = turn.q
        val thread1 = AskAiGraph.thread1()
        val ask = runCatching { repo.bookAsk() }.getOrNull()
        // The day comes from the snapshot's time, read in the clock's zone.
        val askDay = StudyTime.dayKey(snap.now, repo.clock.zone())
        val previous = AskThreadRules.previousQuestion(thread, i)
        val query = buildString {
            append(question)
            // A short reply travels with the question before it.
            if (previous != null && AskLogic.words(question) <= 3) append(' ').append(previous)
            if (about.isNotEmpty()) append(' ').append(BookAskLogic.selectionText(papers, about))
        }
        // If repo.bookAsk() throws, the search is skipped and the result is empty.
        val base = if (ask == null) BookAskResult(question, emptyList()) else
            BookAskLogic.search(papers, ask, query, exclusion, today = askDay)
                .copy(query = question)
        // Lines already carried by this thread's earlier turns.
        val kept = AskThreadRules.carried(thread, i).mapNotNull { LineRef.parse(it) }
        // The next lines are added only when the message asks to continue; carried lines always
        // come first.
        val drive = kept + (if (AskThreadRules.isNext(question)) BookAskAi.nextLines(papers, kept) else emptyList())
        val mode = AskAiGraph.policy()
        val topicId = thread.topicId
        // The paper of the topic, else the paper holding the first selected line.
        val shownPaper = BookAskLogic.paperFor(papers, topicId)
            ?: selection.firstOrNull()?.let { ref -> papers.firstOrNull { it.paper.lines.line(ref) != null } }
        val scope = BookAskAi.scope(shownPaper, topicId)
        // Fallback order is the thread's origin book, then the key's book, then the book whose
        // paper has the topic.
        val originBook = thread.originBook ?: thread.key.bookId ?: topicId?.let { topic ->
            papers.firstOrNull { it.paper.topicMap.node(topic) != null }
                ?.let { shown -> myBooks.firstOrNull { it.paperId == shown.paper.paperId }?.bookId }
        }
        val facts = if (selection.isEmpty()) about else selection
        val questionLines = BookAskLogic.questionLines(papers)
        val plan = AskCovered.plan(
            questions = covered,
            text = { refs: List<LineRef> -> SearchKey.nfcPlainLines(refs.mapNotNull { shelf.line(it) }) },
            focusItem = facts.firstNotNullOfOrNull { questionLines[it.value] },
            focusPages = facts.map { it.pageId }.toSet(),
            messages = listOf(question, previous).filterNotNull(),
            pageLines = ::pageLines,
        )
        val reply = AskCareCheck.reply(question)
        // No grounding means no request: the care reply, or the kind of unanswered reply, is
        // stored without the network.
        var graph = BookAskAi.grounding(papers, base, topicId, selection, scope, mode, exclusion, drive, about, originBook, ask, plan.skip)
            ?: return turn.copy(
                st = TurnState.Ok,
                reply = reply ?: StoredReply(kind(BookAskAi.unanswered(papers, mode, selection, about, originBook))),
                trace = trace("device"),
            )
        val surface = when (turn.via) {
            Via.Voice -> "voice"
            Via.Chip, Via.Local -> "chip"
            Via.Text, Via.Faq -> "text"
        }
        val insights = AskAiGraph.insights1()
        val log = if (insights) {
            AskLog.block(AskAsker.forProfile(snap.profile.installId), thread, i, BuildConfig.VERSION_NAME)
        } else null
        val carried = AskThreadRules.history(thread, i, thread1, insights)
        val subject = runCatching { drawSubjectOf(papers, thread.key, about, thread.topicId) }.getOrNull()
        // Scenes are offered on a first turn, or when the message asks for a picture.
        val solicits = carried.isEmpty() || PictureWords.asks(question)
        val baseRequest = graph.request.copy(
            history = carried,
            covered = if (thread1) plan.items else emptyList(),
            via = if (thread1) surface else null,
            log = log,
            sceneCaps = if (thread1 && solicits && AskDrawRules.canDraw(AskAiGraph.scenes(), subject)) SceneCaps.APP else null,
            video = host.video,
        )
        // Set before fitting, so it reflects the history that was carried even if fitting later
        // drops all of it; stored() reads it for the drawing rule.
        followUp = carried.isNotEmpty()
        // Fit the request to the wire limit; outside thread1 the oldest
        // history turns are dropped until it fits.
        val fitted = if (thread1) AskAiLogic.fit(baseRequest) else {
            var r = baseRequest
            // The loop also stops once history is empty, so a request still over AskAiLogic.BODY_BUDGET bytes
            // goes out with no history at all.
            while (r.history.isNotEmpty() && AskAiLogic.bytes(r) > AskAiLogic.BODY_BUDGET) {
                r = r.copy(history = r.history.drop(1))
            }
            r
        }
        graph = graph.copy(request = fitted)
        // A cached reply is shown without the network.
        val cached = AskAiGraph.cached(graph)
        val cacheHit = cached != null
        val state = if (cached != null) AskAiState.Shown(cached) else {
            val client = AskAiGraph.client()
                ?: return if (reply != null)
                    turn.copy(st = TurnState.Ok, reply = reply, trace = trace("device"))
                else turn.copy(
                    st = TurnState.Error, failure = AskAiFailure.Offline,
                    retryable = false, trace = trace("device"),
                )
            AskAiGraph.answer(client, graph)
        }
        // The source stamp matches what actually reached the turn.
        val trace = when {
            cacheHit -> trace("cache")
            // A logged result carries only the source, with no grounds or book.
            state is AskAiState.Shown && state.logged -> TurnTrace(src = "ask")
            state is AskAiState.Failed && state.logged -> TurnTrace(src = "ask")
            else -> trace("device")
        }
        // A care reply beats anything but a shown answer.
        if (reply != null && state !is AskAiState.Shown)
            // A care reply replaces a failure or any other state that is not Shown.
            return turn.copy(st = TurnState.Ok, reply = reply, failure = null, retryable = false, trace = trace)
        return when (state) {
            is AskAiState.Shown -> turn.copy(
                st = TurnState.Ok,
                reply = stored(state.reply, graph, plan),
                failure = null,
                retryable = false,
                trace = trace,
            )
            is AskAiState.Failed -> turn.copy(
                st = TurnState.Error, failure = state.kind,
                retryable = state.retryable || state.kind == AskAiFailure.Offline,
                trace = trace,
            )
            else -> turn.copy(
                st = TurnState.Error, failure = AskAiFailure.Provider,
                retryable = true, trace = trace,
            )
        }
    }

    /**
     * A reply becomes the saved record. The model's guard id is trusted only
     * when the coverage plan knows it; chips the plan flags are dropped.
     */
    private fun stored(r: AskAiReply, g: AskAiGrounding, plan: AskCoveredPlan): StoredReply {
        if (r is AskAiReply.Answered) {
            val (cites, citeCount, citedLines) = BookAskAi.stored(r, g)
            // A guard id the plan does not map falls back to the plan's guard item, except when
            // the reply has no guard and the plan has no hits, which leaves it null.
            val fixed = r.guardId?.let { plan.ids[it] }
                ?: if (r.guard == null && plan.hits.isEmpty()) null else plan.guardItem
            // A drawing is kept only where the draw rules allow it.
            val keep = r.drawing != null && AskDrawRules.keeps(turn.q, followUp)
            // A drawing that is refused is stamped "notAllowed", and its draw code is cleared.
            val outcome = if (r.drawing != null && !keep) "notAllowed" else r.drawOutcome
            return StoredReply(
                ReplyKind.Answered, r.answer, r.memo, r.sig, r.origin, cites, citeCount, citedLines,
                r.chips.filterNot { AskCovered.flags(it, plan.sigs) },
                r.brief, r.analogy, r.guard, fixed, fixed != null && fixed in plan.practice,
                r.check, r.verdict, null, r.historyKept,
                drawing = if (keep) r.drawing else null,
                drawOutcome = outcome,
                drawCode = if (!keep && r.drawing != null) null else r.drawCode,
            )
        }
        if (r is AskAiReply.Wellbeing) {
            // A wellbeing reply is stored with its care note beside the text.
            return StoredReply(ReplyKind.Wellbeing, r.text ?: "", care = r.care)
        }
        if (r == AskAiReply.Withheld) {
            return StoredReply(
                ReplyKind.Withheld,
                guardItem = plan.guardItem,
                practice = plan.practice.contains(plan.guardItem),
            )
        }
        // Every other reply is stored with its kind alone.
        return StoredReply(kind(r))
    }

    /** The stored kind of a reply. */
    private fun kind(r: AskAiReply): ReplyKind = when (r) {
        is AskAiReply.Answered -> ReplyKind.Answered
        AskAiReply.NotInBook -> ReplyKind.NotInBook
        AskAiReply.Declined -> ReplyKind.Declined
        is AskAiReply.Wellbeing -> ReplyKind.Wellbeing
        AskAiReply.Withheld -> ReplyKind.Withheld
        AskAiReply.BookOff -> ReplyKind.BookOff
        AskAiReply.SelectFirst -> ReplyKind.SelectFirst
    }

    /**
     * The line keys of [refs], grouped by page and sorted in each page's
     * line order; lines the page does not know go last.
     */
    private fun pageLines(refs: List<LineRef>): List<AskAiPageLines> {
        // A LinkedHashMap keeps pages in the order their first line appears in refs.
        val groups = LinkedHashMap<String, MutableList<LineRef>>()
        refs.forEach { groups.getOrPut(it.pageId) { mutableListOf() }.add(it) }
        return groups.map { (pageId, these) ->
            val page = shelf.page(pageId)?.second
            val order = page?.lines.orEmpty().associate { it.ref to it.order }
            // Lines missing from the page's order sort as Int.MAX_VALUE; sortedBy is stable, so
            // they keep their input order after the known lines. Orders {b: 2, a: 5} sort [x, a,
            // b] to [b, a, x].
            AskAiPageLines(pageId = pageId, revision = page?.revision, lineKeys = these.sortedBy { order[it] ?: Int.MAX_VALUE }.map { it.lineKey })
        }
    }

    /** Canonical question ids of [exclusion] that occur in the loaded papers. */
    private fun canonicalIds(exclusion: Set<String>): Set<String> {
        val known = buildSet { papers.forEach { it.paper.bank.occurrences.values.forEach { occurrence -> add(occurrence.canonicalQuestionId) } } }
        // A key like "cq:abc#2" becomes "abc" and is kept only if some loaded paper has that
        // canonical id; a key without the prefix is only cut at '#'.
        return exclusion.mapNotNull { key -> key.removePrefix("cq:").substringBefore('#').takeIf(known::contains) }.toSet()
    }

    companion object {
        const val SURFACE = "ask"
    }
}
