package com.ixdevia.student.spike.session

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ixdevia.student.spike.learn.book.BookEngine
import com.ixdevia.student.spike.learn.bookdata.Line
import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.bookdata.MyBook
import com.ixdevia.student.spike.learn.course.ContentMode
import com.ixdevia.student.spike.learn.course.Course
import com.ixdevia.student.spike.learn.engine.AnswerShownEvent
import com.ixdevia.student.spike.learn.engine.ItemHeader
import com.ixdevia.student.spike.learn.engine.SessionInput
import com.ixdevia.student.spike.learn.engine.SessionProgress
import com.ixdevia.student.spike.learn.engine.SessionRequest
import com.ixdevia.student.spike.learn.engine.SessionSlot
import com.ixdevia.student.spike.learn.engine.SessionState
import com.ixdevia.student.spike.learn.engine.SessionView
import com.ixdevia.student.spike.learn.engine.Transition
import com.ixdevia.student.spike.learn.store.LearningRepository
import com.ixdevia.student.spike.learn.store.LearningSnapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import kotlin.coroutines.CoroutineContext

/**
 * One slot's live session: opens or resumes it off the main thread, runs every step under the
 * shared session lock, and holds the Compose state the session screens read.
 *
 * Drives a learning session: chains, dispatches inputs to and pauses the session through the repository's
 * session driver, publishing each transition's view on [main] and committing it to the slot.
 */
class SessionController(
    private val repo: LearningRepository,
    requestJson: String,
    private val main: CoroutineContext = Dispatchers.Main,
) {
    /** This screen's session request, as JSON. */
    var requestJson by mutableStateOf(requestJson)
        private set

    /** The parsed request [requestJson] encodes - its slot addresses this session. */
    val request: SessionRequest?
        get() = SessionRequest.fromJson(requestJson)

    /**
     * If the request JSON cannot be parsed, this falls back to the Main slot.
     */
    val slot: SessionSlot
        get() = request?.slot ?: SessionSlot.Main

    /** The engine state - every transition resumes from its JSON. */
    @Volatile private var state: SessionState? = null

    var phase by mutableStateOf<SessionPhase>(SessionPhase.Loading)
        private set
    var view by mutableStateOf<SessionView?>(null)
        private set

    /** This open restored a saved session rather than starting a fresh one. */
    var resumed by mutableStateOf(false)
        private set

    var progress by mutableStateOf<SessionProgress?>(null)
        private set

    /** Where the open card sits - taken from the Question / Feedback / Worked / SelfCheck views. */
    var header by mutableStateOf<ItemHeader?>(null)
        private set

    /** A dispatched input is in flight. */
    var busy by mutableStateOf(false)
        private set

    var hints by mutableStateOf<List<BookHintUi>>(emptyList())
        private set

    var explainerDone by mutableStateOf(false)
        private set

    /** The number of guarded dispatches still in flight. */
    private var inFlight = 0

    /** The view a guarded dispatch was sent from; a repeat from the same view is dropped while it runs. */
    private var inFlightFrom: SessionView? = null

    /** Set once the session has been paused on exit; a later reload must not revive it. */
    @Volatile private var pausedOnExit = false

    val modeLabel: String
        get() = modeLabelOf(header, view, request)

    /** Opens or resumes this slot's session on the default dispatcher. */
    suspend fun load(finishedBefore: Boolean): LoadOutcome =
        withContext(Dispatchers.Default) {
            loadOffMain(finishedBefore)
        }

    private suspend fun loadOffMain(finishedBefore: Boolean): LoadOutcome {
        val r = request ?: run {
            // An unparsable request shows Invalid but still reports Shown.
            withContext(main) { phase = SessionPhase.Invalid }
            return LoadOutcome.Shown
        }
        // This suspends until the repository emits its first non-null snapshot.
        awaitSnapshot()
        // A cached live entry is reused only while it still matches this request and the saved session.
        val live = LiveSessions.get(r.slot)
        if (live != null) {
            val saved = repo.loadSession(r.slot)
            // The cached entry is reused only for the identical request JSON. Its state must also
            // equal the saved JSON, or there must be no save while the entry shows a Summary.
            if (live.requestJson == requestJson &&
                (saved?.json == live.state.json || (saved == null && live.view is SessionView.Summary))
            ) {
                val hinted = bookHints(live.view)
                withContext(main) {
                    state = live.state
                    progress = live.progress
                    header = live.header
                    hints = hinted
                    view = live.view
                    phase = if (live.empty) SessionPhase.Empty else SessionPhase.Ready
                }
                return LoadOutcome.Shown
            }
        }
        if (finishedBefore) {
            val saved = repo.loadSession(r.slot)
            if (saved == null) {
                // The slot was already finished and no save remains, so no new session is started.
                return LoadOutcome.AlreadyFinished
            }
        }
        val ok = locked {
            // The save is read again under the lock, since it may have changed since the unlocked
            // read above.
            val saved = repo.loadSession(r.slot)
            val driver = repo.sessionDriver()
            val savedProgress = if (saved != null) repo.engine().progress(saved) else null
            // Resume only a running save of the same session; otherwise start afresh.
            val resuming = saved != null && savedProgress != null && !savedProgress.ended &&
                sameSession(savedProgress.request, r)
            val t = if (resuming) {
                // The resuming check already ensures saved is non-null here.
                driver.resume(saved!!)
            } else {
                driver.start(r)
            }
            recordReveals(t)
            val shown = shownOf(t)
            // A fresh start that lands directly on Summary has nothing to ask, so it is shown as
            // Empty.
            val empty = !resuming && t.view is SessionView.Summary
            withContext(main) { finishLoad(resuming, t, shown, empty) }
            repo.commit(r.slot, t)
        }
        // Error is shown only when the locked step threw.
        if (!ok) withContext(main) { phase = SessionPhase.Error }
        return LoadOutcome.Shown
    }

    private suspend fun awaitSnapshot(): LearningSnapshot = repo.snapshot.filterNotNull().first()

    /** Adopts the saved session if it changed under us while keeping the same session id. */
    suspend fun reloadIfChanged(): Boolean {
        var reloaded = false
        locked {
            reloaded = reloadLocked()
        }
        return reloaded
    }

    private suspend fun reloadLocked(): Boolean {
        val current = state ?: return false
        // Once the session has been paused on exit, a later reload never revives it.
        if (pausedOnExit) {
            return false
        }
        val saved = repo.loadSession(slot) ?: return false
        if (saved.json == current.json) {
            return false
        }
        // A save with another (or no readable) session id is a different session and is not adopted.
        val sidOur = sessionIdOf(current.json) ?: return false
        if (sessionIdOf(saved.json) != sidOur) {
            return false
        }
        val t = repo.sessionDriver().resume(saved)
        val shown = shownOf(t)
        withContext(main) {
            resumed = false
            publish(t, shown)
        }
        // A resume that emitted no events and left the JSON unchanged is not written back.
        if (t.events.isNotEmpty() || t.state.json != saved.json) {
            repo.commit(slot, t)
        }
        return true
    }

    /** Re-reads the session under the lock after a read was marked done, then runs [after] on main. */
    fun syncReadDone(after: (() -> Unit)? = null) {
        // after runs even when the reload found nothing or failed.
        SessionRunner.scope.launch {
            locked {
                reloadLocked()
            }
            if (after != null) {
                withContext(main) { after() }
            }
        }
    }

    /**
     * Feeds [inputs] to the open session under the session lock. Unless [anyQuestion] is set, a repeat
     * dispatch from the same view is dropped while an earlier one is still in flight.
     */
    fun dispatch(vararg inputs: SessionInput, anyQuestion: Boolean = false, after: (() -> Unit)? = null) {
        val guarded = view
        // While a guarded dispatch from this same view is still running, a repeat is dropped. For
        // example, a double tap on one card sends only one input.
        if (!anyQuestion && inFlight > 0 && guarded == inFlightFrom) return
        if (!anyQuestion) { inFlight++; inFlightFrom = guarded; busy = true }
        resumed = false
        SessionRunner.scope.launch {
            locked {
                // The view changed while this dispatch waited for the lock, so its inputs belonged
                // to an older screen and are dropped. The in-flight count is still released below.
                // If one step throws, the remaining inputs are skipped.
                dispatchInputs(anyQuestion, guarded ?: return@locked, inputs)
            }
            // This runs whether the locked block finished, returned early or threw, so busy always
            // clears once the last guarded dispatch ends.
            withContext(main) { finishDispatch(anyQuestion, after) }
        }
    }

    /** Marks the confidence explainer as seen in the profile, once. */
    fun confidenceUsed() {
        if (explainerDone) return
        // The flag is set before the launch, so repeat calls do nothing even if the profile update
        // fails.
        explainerDone = true
        SessionRunner.scope.launch {
            runCatching {
                // The profile is copied only when the flag is not yet set.
                repo.updateProfile { profile -> if (profile.confidenceExplained) profile else profile.copy(confidenceExplained = true) }
            }
        }
    }

    /** Clears the slot's live entry and, for a running session, pauses it once under the lock. */
    fun pause() {
        val shownView = view
        // The live entry is cleared on every pause, including finished or missing-pack views.
        LiveSessions.clear(slot)
        // Only a running session with a card on screen is paused, and only once.
        if (state != null && shownView != null && shownView !is SessionView.Summary && shownView !is SessionView.PackMissing) {
            if (pausedOnExit) {
                return
            }
            pausedOnExit = true
            SessionRunner.scope.launch {
                locked { pauseSession() }
            }
        }
    }

    fun left() {
        pause()
    }

    /** Starts [next] as this screen's session. */
    fun chain(next: SessionRequest) {
        // This shares the busy flag with guarded dispatches, so a chain never starts while one is
        // in flight.
        if (busy) return
        busy = true
        SessionRunner.scope.launch {
            // requestJson is set before publish because slot is read from it, so the live entry and
            // the screen move to next's slot and request.
            val ok = locked { chainOk(next) }
            withContext(main) { finishChain(ok) }
        }
    }

    /** Advances with Next, then runs [then]. */
    fun finishResult(then: () -> Unit) {
        dispatch(SessionInput.Next, after = then)
    }

    fun retry() {
        // This sets Compose state directly, so it must be called on main.
        phase = SessionPhase.Loading
        SessionRunner.scope.launch {
            try {
                // finishedBefore is false here, so a retry never reports AlreadyFinished.
                loadOffMain(false)
            } catch (_: Throwable) {
                withContext(main) { phase = SessionPhase.Error }
            }
        }
    }

    val bookMode: Boolean
        get() = repo.engine().mode == ContentMode.BOOK

    val course: Course
        get() = repo.snapshot.value?.course ?: repo.engine().course

    fun titles(): Map<String, String> = if (bookMode) BookBoards.titles(course) else emptyMap()

    fun chapterOf(topicId: String?): String? =
        topicId?.let { course.chapterOfTopic(it)?.chapterId }

    fun topicOfPattern(patternId: String): String? = course.cell(patternId)?.topicId

    /**
     * The next topic in the same paper that has a readable line, paired with that line's ref - or null.
     * The first later topic with any ref candidates decides the result.
     */
    fun nextTopicRead(topicId: String?): Pair<String, String>? {
        val engine = repo.engine()
        if (topicId == null) return null
        val paper = course.papers.firstOrNull { p ->
            p.chapters.any { c -> c.topics.any { it.topicId == topicId } }
        } ?: return null
        val order = paper.chapters.flatMap { c -> c.topics.map { it.topicId } }
        val myBooks: List<MyBook> = repo.snapshot.value?.profile?.myBooks ?: emptyList()
        var candidate = nextTopicOf(order, topicId)
        while (candidate != null) {
            val topic = candidate
            val refs = runCatching {
                listOfNotNull(engine.derivation.read(topic, myBooks)?.firstAnchor, engine.readTarget(topic, null))
            }.getOrDefault(emptyList()).distinct()
            if (refs.isNotEmpty()) {
                val ref = refs.firstOrNull { installed(engine, it) }
                // The first later topic with any candidates decides the result. If none of its
                // refs is installed, the answer is null and the search stops there.
                return if (ref != null) topic to ref else null
            }
            candidate = nextTopicOf(order, topic)
        }
        return null
    }

    private fun installed(engine: BookEngine, ref: String): Boolean {
        // A ref that fails to parse, or whose line lookup throws, counts as not installed.
        val parsed = LineRef.parse(ref) ?: return false
        val line: Line? = runCatching { engine.world.line(parsed) }.getOrNull()
        return line != null
    }

    /** The loaded paper holding [topicId], or the first loaded paper. */
    fun paperOf(topicId: String?): LoadedPaper? {
        val papers = repo.snapshot.value?.papers ?: emptyList()
        val paperId = if (topicId != null) {
            course.papers.firstOrNull { p ->
                p.chapters.any { c -> c.topics.any { it.topicId == topicId } }
            }?.paperId
        } else {
            null
        }
        // If the topic is unknown or its paper is not loaded, this falls back to the first loaded
        // paper. It is null only when no paper is loaded.
        return papers.firstOrNull { it.paper.paperId == paperId } ?: papers.firstOrNull()
    }

    private fun finishChain(ok: Boolean) { busy = false; if (!ok) phase = SessionPhase.Error }

    // Close out the current state with Next, start [next], publish it on main, then persist it under the
    // new request's slot.
    private suspend fun chainOk(next: SessionRequest) {
        // The old session is closed with Next and committed under the old slot before the new one
        // starts; nothing is closed when there is no state.
        state?.let { repo.commit(slot, repo.sessionDriver().apply(it, SessionInput.Next)) }
        val t = repo.sessionDriver().start(next)
        recordReveals(t)
        val shown = shownOf(t)
        withContext(main) {
            requestJson = next.toJson()
            resumed = false; header = null
            publish(t, shown)
            phase = SessionPhase.Ready
        }
        // Committed under the new request's slot, only after the view has been published.
        repo.commit(next.slot, t)
    }

    // Applies [inputs] in order, publishing and committing each transition; stops once there is no state left.
    private suspend fun dispatchInputs(anyQuestion: Boolean, expected: SessionView, inputs: Array<out SessionInput>) {
        // Abort if the view moved since capture — comparing the FULL view, so a same-phase swap (next question)
        // also drops the stale batch; [anyQuestion] accepts any question view.
        if (if (anyQuestion) view !is SessionView.Question else view != expected) return
        // Each later input applies to the previous transition's state, not to a fresh read of
        // this.state.
        var st: SessionState? = this.state
        for (input in inputs) {
            // A transition with no state ends the batch, and any remaining inputs are dropped.
            val current = st ?: return
            val transition = repo.sessionDriver().apply(current, input)
            recordReveals(transition)
            val shown = shownOf(transition)
            withContext(main) { publish(transition, shown) }
            repo.commit(slot, transition)
            st = transition.state
        }
    }

    private fun finishDispatch(anyQuestion: Boolean, after: (() -> Unit)?) {
        // Release this dispatch's busy lock (question dispatches hold none), then run the follow-up.
        if (!anyQuestion) { inFlight--; if (inFlight == 0) { busy = false; inFlightFrom = null } }
        after?.invoke()
    }

    private fun finishLoad(resume: Boolean, t: Transition, shown: Shown, empty: Boolean) {
        resumed = resume; publish(t, shown, empty)
        phase = if (empty) SessionPhase.Empty else SessionPhase.Ready
    }

    private suspend fun pauseSession() {
        // With no state, nothing is paused or persisted.
        val st = state ?: return
        val t = repo.sessionDriver().apply(st, SessionInput.Pause)
        state = t.state
        repo.commit(slot, t)  // persist the paused state
    }

    private fun shownOf(t: Transition): Shown {
        // A progress failure shows no progress rather than failing the step.
        val shownProgress = runCatching { repo.engine().progress(t.state) }.getOrNull()
        return Shown(shownProgress, bookHints(t.view))
    }

    /** Shows [t] and caches it as the slot's live entry. Call on main. */
    private fun publish(t: Transition, shown: Shown, empty: Boolean = false) {
        state = t.state
        val v = t.view
        // Only card views carry a header. Other views keep the last one shown.
        when (v) {
            is SessionView.Question -> header = v.header
            is SessionView.Feedback -> header = v.header
            is SessionView.Worked -> header = v.header
            is SessionView.SelfCheck -> header = v.header
            else -> {}
        }
        progress = shown.progress
        hints = shown.hints
        view = v
        LiveSessions.put(slot, LiveSessions.Entry(requestJson, t.state, v, progress, header, empty))
    }

    /** Records every answer reveal in [t]; a failed record is skipped. */
    private suspend fun recordReveals(t: Transition) {
        for (event in t.events) {
            if (event is AnswerShownEvent) {
                runCatching { repo.recordReveal(event) }
            }
        }
    }

    private fun bookHints(v: SessionView?): List<BookHintUi> {
        val hintsShown = when (v) {
            is SessionView.Question -> v.hintsShown
            is SessionView.SelfCheck -> if (v.bossPart == null) v.hintsShown else 0
            else -> 0
        }
        if (hintsShown <= 0) return emptyList()
        val cardJson = when (v) {
            is SessionView.Question -> v.cardJson
            is SessionView.SelfCheck -> v.cardJson
            else -> null
        }
        val engine = repo.engine()
        // A card without a fresh key gets no hints.
        val key = SessionCards.freshKey(cardJson) ?: return emptyList()
        return runCatching { BookHints.of(engine, course, key, hintsShown) }.getOrDefault(emptyList())
    }

    /** Runs [block] under the shared session lock; false if it threw (the failure is logged). */
    private suspend fun locked(block: suspend () -> Unit): Boolean =
        SessionRunner.mutex.withLock {
            try {
                block()
                // CancellationException is an Exception, so a cancelled step also returns false.
                true
            } catch (e: Exception) {
                // A logging failure cannot replace the false result.
                runCatching { Log.w(TAG, "session step failed", e) }
                false
            }
        }

    companion object {
        private const val TAG = "IxdeViaSession"

        internal fun sessionIdOf(json: String): String? =
            runCatching { JSONObject(json).optString("sessionId").takeIf { it.isNotEmpty() } }.getOrNull()

        /**
         * Review and Today share one label. All practice kinds and a null request share another.
         */
        fun defaultMode(r: SessionRequest?): String = when (r) {
            is SessionRequest.QuickCheck -> "\u099d\u09be\u0981\u099d\u09b0\u09be \u0995\u09b0\u09cb"
            is SessionRequest.Mission -> "\u09ab\u09be\u0981\u0995 \u09ad\u09b0\u09be\u099f"
            is SessionRequest.Review, is SessionRequest.Today -> "\u09b0\u09bf\u09ad\u09bf\u09b6\u09a8"
            is SessionRequest.Boss -> "\u09ac\u09b8 \u099a\u09cd\u09af\u09be\u09b2\u09c7\u099e\u09cd\u099c"
            is SessionRequest.BookIllustration ->
                "\u09ac\u0987\u09df\u09c7\u09b0 \u098f\u0987 \u09b2\u09be\u0987\u09a8\u09c7\u09b0 \u09ae\u09a4\u09cb \u098f\u0995\u099f\u09be \u0985\u09a8\u09c1\u09b6\u09c0\u09b2\u09a8"
            is SessionRequest.Practice, is SessionRequest.PatternPractice, is SessionRequest.BankPractice,
            is SessionRequest.ExampleTry, null -> "\u0985\u09a8\u09c1\u09b6\u09c0\u09b2\u09a8"
        }
    }

    /** The progress and hints computed off main for a transition about to be published. */
    internal class Shown(val progress: SessionProgress?, val hints: List<BookHintUi>)
}
