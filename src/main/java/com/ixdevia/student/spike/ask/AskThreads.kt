package com.ixdevia.student.spike.ask

import android.content.Context
import android.util.Log
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The Ask library: the threads a student can get back to, the thread on
 * screen, and the thread that finished while the student was away.
 *
 * ## Warm-appear
 *
 * [attach] starts the load without suspending. [awaitReady] gives a screen
 * that needs the data (restoring the newest thread) a bounded wait instead.
 */
object AskThreads {

  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  private const val TAG = "IxdeViaAsk"
  private val state = MutableStateFlow<List<AskThread>>(emptyList())
  val threads: StateFlow<List<AskThread>> = state.asStateFlow()

  /**
   * The thread currently on screen. A thread that finishes while its id is
   * here does not raise [done].
   */
  val onScreen = MutableStateFlow<String?>(null)

  // Raised when a thread's turn lands and the student is not looking at it;
  // cleared once it is seen.
  private val doneState = MutableStateFlow<String?>(null)
  val done: StateFlow<String?> = doneState.asStateFlow()

  // ## Awaiting the store
  //
  // [ready] flips once the store has been read, so a screen that restores
  // state can wait for it instead of showing empty state first.
  private val readyState = MutableStateFlow(false)
  val ready: StateFlow<Boolean> = readyState.asStateFlow()

  // ## Turn jobs
  //
  // One job per thread, not per turn: starting a turn cancels the one it
  // supersedes. The job outlives the screen that started it.
  private val jobs = ConcurrentHashMap<String, Job>()

  // ## Persistence
  //
  // Writes are explicit; draft writes are debounced.
  private const val DRAFT_DEBOUNCE_MS = 300L
  private val loadMutex = Mutex()
  private val saveMutex = Mutex()
  @Volatile private var store: AskThreadStore? = null
  // The phone's own tutor. null = a turn fails as offline.
  @Volatile private var runner: AskTurnRunner? = null
  @Volatile private var draftJob: Job? = null

  // Bumped by clear(). Every save() carries the id it captured and compares it
  // again under saveMutex, so a write that was already queued when clear() ran
  // cannot land — clear() holds the mutex but does not cancel the scope.
  @Volatile private var generation = 0

  /** The clock used to stamp threads and turns. */
  @Volatile var now: () -> Long = System::currentTimeMillis

  /**
   * Start reading the store. Synchronous to CALL, asynchronous to RUN: the
   * coroutine below does the file i/o off the frame that calls this.
   */
  fun attach(context: Context) {
    val app = context.applicationContext
    // The nulls are checked again under the lock, so two concurrent attach calls build one store
    // and one runner. The fields are volatile, so the unlocked first check sees a finished write.
    if (store == null || runner == null) synchronized(this) {
      if (store == null) store = AskThreadStore.forFilesDir(app.filesDir)
      if (runner == null) runner = BookAskTurnRunner(app)
    }
    AskEvents.attach(app)
    // load() rechecks readiness under loadMutex, so a second attach before the read ends does not
    // read the store twice.
    if (!readyState.value) scope.launch { load() }
  }

  /**
   * Wait for the store to be read, giving up after [timeoutMs] rather than
   * holding the screen.
   */
  suspend fun awaitReady(timeoutMs: Long = 5_000L) {
    // The call returns normally on timeout. Read [ready] to tell a finished load from a timed-out
    // wait.
    withTimeoutOrNull(timeoutMs) { readyState.first { it } }
  }

  /**
   * Read the store and fold it into [state] without clobbering a thread that
   * [open] or [ask] already created.
   */
  internal suspend fun load(): Unit = loadMutex.withLock {
    if (readyState.value) return
    val gen = generation
    // A missing or failing store reads as no threads, and ready is still set, so waiters are
    // released.
    val loaded = runCatching { store?.load() }.getOrNull().orEmpty()
    if (gen != generation) return   // the library was cleared while we were reading
    state.update { existing ->
      existing + loaded.filter { incoming -> existing.none { it.id == incoming.id } }
    }
    readyState.value = true
  }

  fun thread(id: String?): AskThread? {
    if (id == null) return null
    return state.value.firstOrNull { it.id == id }
  }

  // ## Lookup

  fun newestFor(key: AskThreadKey): AskThread? = AskThreadRules.newestFor(state.value, key)

  /** The thread a student lands on: the newest thread at the position, or a new one. */
  fun open(key: AskThreadKey, topicId: String?, originBook: String?): AskThread =
    newestFor(key) ?: create(key, topicId, originBook)

  /**
   * Start a fresh conversation at the position. Reuses an EMPTY thread if one
   * is already there — two empty threads at one position cannot be told apart
   * in the library.
   */
  fun newThread(key: AskThreadKey, topicId: String?, originBook: String?): AskThread {
    // Only key.id is compared, so the other fields of the key do not stop an empty thread from
    // being reused.
    val empty = state.value
      .filter { it.key.id == key.id && it.turns.isEmpty() }
      .maxByOrNull { it.createdAt }
    return empty ?: create(key, topicId, originBook)
  }

  // ## The voice door

  /**
   * Where a voice turn lands, and the id of the earlier thread it superseded
   * when the newest one at the position was capped.
   */
  fun voiceThread(key: AskThreadKey, topicId: String?, originBook: String?): Pair<AskThread, String?> {
    val newest = newestFor(key) ?: return Pair(create(key, topicId, originBook), null)
    if (!AskThreadRules.capped(newest)) return Pair(newest, null)
    // newThread may hand back an existing empty thread rather than a new one.
    return Pair(newThread(key, topicId, originBook), newest.id)
  }

  private fun create(key: AskThreadKey, topicId: String?, originBook: String?): AskThread {
    val stamp = now()
    val candidate = AskThread(
      id = AskThread.newId(stamp), key = key, topicId = topicId,
      originBook = originBook ?: key.bookId, createdAt = stamp, at = stamp,
    )
    state.update { it + candidate }
    return candidate
  }

  // ## Asking
  //
  // The Ask composer's send, carrying the screen's host. Awaits nothing: the
  // turn runs in [scope]. Returns null if the turn was started, otherwise the
  // refusal text (empty when there was nothing to ask).
  fun ask(threadId: String, text: String, via: Via, host: AskHost? = null): String? {
    val q = AskLogic.clean(text)
    // A blank send is not a turn.
    if (q.isEmpty()) return ""
    // An unknown thread id gives the same empty refusal as a blank send.
    var current = thread(threadId) ?: return ""
    // Care text stops a busy thread instead of being refused.
    if (AskThreadRules.care(q) && AskThreadRules.busy(current)) {
      stop(threadId)
      // The thread is read again because stop() has just turned its pending turns into Stopped,
      // and the refusal check must see that.
      current = thread(threadId) ?: return ""
    }
    AskThreadRules.refusal(current, q)?.let { return it }
    val stamp = now()
    var addedAt = -1
    state.update { all ->
      all.map { t ->
        if (t.id != threadId) t else {
          // update may run this lambda more than once under contention. The value from the attempt
          // that succeeds is the one left here, and it stays -1 if no thread had this id.
          addedAt = t.turns.size
          t.copy(
            at = stamp,
            draft = "", dictated = false,
            turns = t.turns + AskTurnRecord(q = q, via = via, at = stamp, st = TurnState.Pending, sends = 1),
          )
        }
      }
    }
    if (addedAt < 0) return ""   // the thread disappeared under a concurrent caller
    // The host is stored before start() so the job finds it when it runs.
    if (host != null) hosts[threadId] = host
    persist()
    start(threadId, addedAt)
    return null
  }

  /**
   * Re-run the newest turn if it ended in error or was stopped. The send count
   * grows by one, up to 9.
   */
  fun retry(threadId: String, host: AskHost? = null): Boolean {
    val current = thread(threadId) ?: return false
    val at = current.turns.lastIndex
    if (at < 0 || AskThreadRules.busy(current) ||
        current.turns[at].st !in setOf(TurnState.Error, TurnState.Stopped)) return false
    val stamp = now()
    state.update { all ->
      all.map { t ->
        if (t.id != threadId) t else t.copy(
          at = stamp,
          turns = t.turns.mapIndexed { i, tn ->
            if (i != at) tn else tn.copy(st = TurnState.Pending,
                                         reply = null, local = null, failure = null, retryable = false,
                                         sends = (tn.sends.coerceAtLeast(1) + 1).coerceAtMost(9))
          },
        )
      }
    }
    if (host != null) hosts[threadId] = host
    persist()
    start(threadId, at)
    return true
  }

  /** The student hit stop mid-wait. Pending turns persist as stopped, with Retry. */
  fun stop(threadId: String) {
    // Cancelling first keeps the job from finishing while the turns are being marked.
    jobs.remove(threadId)?.cancel()
    thread(threadId)?.let { snap ->
      snap.turns.forEachIndexed { i, tn ->
        if (tn.st == TurnState.Pending) runCatching { AskEvents.stopped(snap, i) }
      }
    }
    state.update { all ->
      all.map { t ->
        if (t.id != threadId) t else t.copy(turns = t.turns.map { tn ->
          if (tn.st != TurnState.Pending) tn else tn.copy(st = TurnState.Stopped)
        })
      }
    }
    persist()
  }

  /**
   * Erase the newest question while it is still pending and return its text
   * for the student to edit; null if the newest turn is not pending.
   */
  fun dropPending(threadId: String): String? {
    val current = thread(threadId) ?: return null
    val q = current.turns.lastOrNull()?.takeIf { it.st == TurnState.Pending }?.q ?: return null
    jobs.remove(threadId)?.cancel()
    state.update { all ->
      all.map { t ->
        if (t.id != threadId) t else t.copy(turns = t.turns.dropLast(1)
          .takeIf { t.turns.lastOrNull()?.st == TurnState.Pending } ?: t.turns)
      }
    }
    persist()
    return q
  }

  /** Record a dictated or typed draft, at most 200 chars. */
  fun setDraft(threadId: String, text: String, dictated: Boolean) {
    // Example: 250 typed chars keep the first 200. A blank draft is never flagged as dictated.
    val d = text.take(200)
    var changed = false
    state.update { all -> all.map { t ->
      if (t.id != threadId || (t.draft == d && t.dictated == dictated)) t
      else { changed = true; t.copy(draft = d, dictated = dictated && d.isNotBlank()) }
    } }
    if (!changed) return
    // Debounced so each keystroke is not a write.
    draftJob?.cancel()
    // Each change cancels the previous timer, so only the last change within 300 ms writes.
    draftJob = scope.launch { delay(DRAFT_DEBOUNCE_MS); save() }
  }

  /** A cited card revealed. */
  fun markRevealed(threadId: String, turnIndex: Int) {
    state.update { all -> all.map { t ->
      if (t.id != threadId) t else t.copy(turns = t.turns.mapIndexed { i, tn ->
        val local = tn.local
        // A turn with no local result, or an index out of range, leaves the thread unchanged,
        // though a write is still queued.
        if (i != turnIndex || local == null) tn else tn.copy(local = local.copy(revealed = true))
      })
    } }
    persist()
  }

  /** The student looked — clear any away-result signal for this thread. */
  fun seen(threadId: String?) { if (threadId != null && doneState.value == threadId) doneState.value = null }
  fun dismissDone() { doneState.value = null }

  /** Delete everything. */
  suspend fun clear() {
    // Jobs are cancelled before the state is emptied, so a running turn cannot land into the
    // cleared library.
    jobs.values.forEach { it.cancel() }
    jobs.clear()
    hosts.clear()
    draftJob?.cancel()
    saveMutex.withLock {
      generation++        // cancel the queued writes — this path does not cancel the scope
      state.value = emptyList()
      doneState.value = null
      // No load() follows: clearing the store empties this session too.
      runCatching { store?.clear() }
    }
  }

  /** The caller's host per thread, kept so a retry resends with the screen that asked. */
  internal val hosts = ConcurrentHashMap<String, AskHost>()

  private fun start(threadId: String, index: Int) {
    jobs.remove(threadId)?.cancel()
    val run = runner
    // The turn's timestamp when it was started; a turn restamped since then is not this job's.
    val started: Long? = thread(threadId)?.turns?.getOrNull(index)?.at
    val job = scope.launch {
      val current = thread(threadId) ?: return@launch
      // A dropped turn followed by a new send reuses the same index with a new stamp. Comparing
      // stamps stops this job from answering a question it was not started for. Retry keeps the
      // stamp, so a retried turn still matches.
      if (current.turns.getOrNull(index)?.at != started) return@launch
      val result = try {
        run?.run(current, index, hosts[threadId] ?: AskHost())
          ?: current.turns[index].copy(
            st = TurnState.Error, failure = AskAiFailure.Offline, retryable = false,
          )
      } catch (e: CancellationException) {
        // Stop and dropPending cancel the turn by design; suspend code must not
        // swallow the signal that cancels it.
        throw e
      } catch (e: Exception) {
        // runCatching keeps a logging failure from replacing the Error record.
        runCatching { Log.w(TAG, "turn failed on the phone: ${e.javaClass.name}", e) }
        current.turns[index].copy(
          st = TurnState.Error, failure = AskAiFailure.Provider, retryable = true)
      }
      // A cancelled turn does not land.
      if (!isActive) return@launch
      finish(threadId, index, started, result)
    }
    jobs[threadId] = job
    // Removes the entry only while it still maps to this job, so a job that completes late cannot
    // unregister a newer job started for the same thread.
    job.invokeOnCompletion { jobs.remove(threadId, job) }
  }

  internal fun finish(threadId: String, index: Int, startedAt: Long?, rec: AskTurnRecord) {
    val stamp = now()
    var landed = false
    state.update { all -> all.map { t ->
      val cur = t.turns.getOrNull(index)
      // A result lands only on a turn that is still Pending with the stamp the job started from. A
      // turn that was stopped, dropped or replaced keeps its state.
      if (t.id != threadId || cur == null || cur.st != TurnState.Pending
        || cur.at != startedAt) t
      else { landed = true; t.copy(at = stamp, turns = t.turns.mapIndexed { i, tn ->
        // The stored turn keeps the question, via and time it was sent with.
        if (i != index) tn else rec.copy(cur.q, cur.via, cur.at, rec.st, rec.reply, rec.local,
                                          rec.failure, rec.retryable, rec.sends, null)
      }) }
    } }
    if (!landed) return
    persist()
    // The away signal: an answer landed on a thread that is not on screen.
    if (rec.st == TurnState.Ok || rec.st == TurnState.Local) {
      // This is compared against the screen at landing time, not at send time.
      if (onScreen.value != threadId) doneState.value = threadId
    }
    // Reported from the snapshot taken after the update.
    thread(threadId)?.let { snap ->
      runCatching { AskEvents.turnEnded(snap, index, rec.copy(
        q = snap.turns[index].q, via = snap.turns[index].via, at = snap.turns[index].at)) }
    }
  }

  // ## Surfaces that are not a thread-on-screen

  /**
   * Open a FAQ as a thread: the newest thread already holding this FAQ, or a
   * fresh thread at the lines [refs] whose only turn is the FAQ's answer.
   * [OpenedFaq.fresh] tells whether that fresh thread sits beside an answered
   * conversation at the same lines.
   */
  fun openFaq(
    faq: InsightFaq,
    refs: List<String>,
    topicId: String?,
    originBook: String?,
    cites: List<StoredCite>,
  ): OpenedFaq? {
    if (refs.isEmpty() || !AskLog.FAQ_ID.matches(faq.id)) return null
    val existing = state.value
      .filter { it.faqId == faq.id && it.turns.isNotEmpty() }
      .maxByOrNull { it.createdAt }
    if (existing != null) {
      runCatching { AskEvents.faqOpened(existing, false) }
      return OpenedFaq(existing, false)
    }
    val key: AskThreadKey = AskThreadKey.Line(refs, originBook)
    val previous = newestFor(key)?.takeIf { it.turns.isNotEmpty() }
    val target = newThread(key, topicId, originBook)
    val stamp = now()
    // If cleaning leaves nothing, the raw FAQ question, cut to 200 chars, is used.
    val q = AskLogic.clean(faq.q).ifEmpty { faq.q.take(200) }
    val reply = StoredReply(
      kind = ReplyKind.Answered,
      answer = faq.a.take(1500),
      origin = "book",
      cites = cites.take(3),
      books = if (cites.isNotEmpty()) 1 else 0,
      guard = if (faq.covered) "covered" else null,
      faq = true,
    )
    val record = AskTurnRecord(q = q, via = Via.Faq, at = stamp, st = TurnState.Ok, reply = reply)
    var updated: AskThread? = null
    state.update { all ->
      all.map { t ->
        if (t.id != target.id) t else t.copy(
          at = stamp,
          turns = listOf(record),
          faqId = faq.id,
          faqVersion = faq.v,
        ).also { updated = it }
      }
    }
    // null if the target thread disappeared between newThread and this update.
    val opened = updated ?: return null
    persist()
    runCatching { AskEvents.faqOpened(opened, true) }
    // fresh is true only when an answered thread existed at these lines and it is not the thread
    // returned.
    return OpenedFaq(opened, previous != null && previous.id != opened.id)
  }

  private fun persist() {
    val gen = generation
    // The generation is captured when the write is queued, not when it runs. A write queued before
    // clear() therefore finds a newer generation and is skipped.
    scope.launch { save(gen) }
  }

  internal suspend fun save(gen: Int = generation) {
    // Before attach there is no store, so changes stay in memory only.
    val file = store ?: return
    saveMutex.withLock {
      if (gen != generation) return
      runCatching { file.save(state.value) }
    }
  }

  fun running(threadId: String): Boolean = jobs[threadId]?.isActive == true

  fun overrideForTest(store: AskThreadStore?, runner: AskTurnRunner? = null) {}

  data class OpenedFaq(val thread: AskThread, val fresh: Boolean)
}
