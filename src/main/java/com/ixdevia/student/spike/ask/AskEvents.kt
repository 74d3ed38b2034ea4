package com.ixdevia.student.spike.ask

import android.content.Context
import android.content.SharedPreferences
import com.ixdevia.student.spike.BuildConfig
import com.ixdevia.student.spike.app.PilotAnalytics
import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.store.LearningGraph
import com.ixdevia.student.spike.learn.store.LearningSnapshot
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The ask-events recording seam.
 *
 * Captured events go into a local outbox and are sent on demand by [sendPending]. Every
 * recorder is a no-op unless an outbox is available and the insights gate is on.
 *
 * Outbox writes run on [scope] (IO) so call sites on the Android main thread don't do the
 * disk I/O themselves — [record] hands off, the scope writes.
 */
object AskEvents {

  const val PREFS = "ask"
  const val KEY_BACKFILLED = "ask-insights.backfilled"
  private const val READ_PREFS = "ask-reads"
  private const val KEY_TALLY = "tally"
  const val TURN_MS = 2_000L
  const val RISE_MS = 5_000L
  const val HIDDEN_EVERY_MS = 60_000L // draw.hidden throttle

  /** Event transport used by [sendPending] outside instrumented runs. */
  @Volatile var transport: (suspend (String) -> AskEventsReply)? = null

  @Volatile var now: () -> Long = System::currentTimeMillis

  /** Nudged after captures with a send delay — fire-and-forget, never blocks the capture. */
  @Volatile var listener: ((Long) -> Unit)? = null

  /**
   * SupervisorJob keeps one failed outbox write from cancelling the other pending writes.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  @Volatile private var app: Context? = null
  @Volatile private var box: AskEventOutbox? = null

  /** Last `draw.hidden` emit per turnId. */
  private val hiddenAt = HashMap<String, Long>()

  fun attach(context: Context) {
    val ctx = context.applicationContext
    if (app == null) app = ctx
    // Double-checked so concurrent attach calls create the outbox at most once; later calls keep
    // the first context and outbox.
    if (box == null) {
      synchronized(this) {
        if (box == null) box = AskEventOutbox.forFilesDir(ctx.filesDir)
      }
    }
    AskInsightsGate.attach(ctx)
  }

  @Volatile private var testBox: AskEventOutbox? = null
  @Volatile private var testTransport: (suspend (String) -> AskEventsReply)? = null

  /**
   * A test outbox always wins; otherwise instrumented runs get null, which makes every recorder
   * gated on this a no-op.
   */
  fun outbox(): AskEventOutbox? = testBox ?: if (AskAiGraph.isInstrumented()) null else box

  fun on(): Boolean = outbox() != null && AskInsightsGate.on()

  /**
   * Listener failures are swallowed so a nudge can never break a capture.
   */
  fun kick(delayMs: Long) { runCatching { listener?.invoke(delayMs) } }

  fun record(vararg events: AskEvent) {
    if (events.isEmpty() || !on()) return
    val out = outbox() ?: return
    scope.launch {
      // A failed write counts as zero added, and the send nudge fires only when at least one event
      // was stored.
      val ok = runCatching { out.addAll(events.toList()) }.getOrDefault(0)
      if (ok > 0) kick(RISE_MS)
    }
  }

  /** Resource events off → fully inert. */
  fun recordRes(e: AskEvent.Res) {
    val out = outbox() ?: return
    // Unlike record, this skips the insights gate; only the resource-events switch decides.
    if (!resEventsOn()) return
    scope.launch { runCatching { out.addAll(listOf(e)) }.onSuccess { if (it > 0) kick(RISE_MS) } }
  }

  /** Resource events: on with a test outbox, or when the resources capability enables them. */
  fun resEventsOn(): Boolean =
    testBox != null || (!AskAiGraph.isInstrumented() && AskCapability.resources.events)

  /** The loaded papers from the learning snapshot — the turn.lines source; empty when unavailable. */
  private fun papers(): List<LoadedPaper> {
    val ctx = app ?: return emptyList()
    return runCatching<LearningSnapshot?> { LearningGraph.repository(ctx).snapshot.value }
      .getOrNull()?.papers.orEmpty()
  }

  fun turnEnded(t: AskThread, i: Int, rec: AskTurnRecord) {
    // Counted before the gate, so the action is logged even when insights are off.
    PilotAnalytics.action("ask_turn")
    if (!on()) return
    // Turns answered by the "ask" source are not recorded here, only nudged.
    rec.trace?.let {
      if (it.src == "ask") {
        kick(TURN_MS)
        return
      }
    }
    // Without a trace, Local turns are tagged "local" and all others "device".
    val src = rec.trace?.src ?: if (rec.st == TurnState.Local) "local" else "device"
    val catalog = papers()
    // Prefer the lines recorded in the trace; fall back to the catalog.
    val lines = rec.trace?.lines?.takeIf { it.isNotEmpty() }?.let(AskEventBuild::cap)
      ?: AskEventBuild.lines(t.key, catalog)
    AskEventBuild.turn(
      newId(), now(), t, i, rec, src, lines,
      rec.trace?.bookId ?: AskEventBuild.bookOf(t.key, catalog), rec.trace?.code,
    )?.let { record(it) }
    kick(TURN_MS)
  }

  fun stopped(t: AskThread, i: Int) {
    if (!on()) return
    // An out-of-range index records nothing; the copy marks the turn stopped without changing the
    // thread itself.
    val stopped = (t.turns.getOrNull(i) ?: return).copy(st = TurnState.Stopped)
    val at = now()
    val catalog = papers()
    record(
      *listOfNotNull(
        AskEventBuild.turn(newId(), at, t, i, stopped, "device",
          AskEventBuild.lines(t.key, catalog), AskEventBuild.bookOf(t.key, catalog), null),
        AskEvent.Signal(newId(), at, "stop", t.id, AskLog.turnId(t.id, i, stopped.at)),
      ).toTypedArray(),
    )
  }

  /** Records the FAQ turn (when newly created) followed by a faq-open signal. */
  fun faqOpened(t: AskThread, created: Boolean) {
    if (!on()) return
    val at = now()
    val rec = t.turns.firstOrNull() ?: return
    val catalog = papers()
    record(
      *listOfNotNull(
        if (created) {
          AskEventBuild.turn(newId(), at, t, 0, rec, "faq",
            AskEventBuild.lines(t.key, catalog), AskEventBuild.bookOf(t.key, catalog), null)
        } else null,
        AskEvent.Signal(newId(), at, "faq-open", t.id, AskLog.turnId(t.id, 0, rec.at), AskLog.faqRef(t)),
      ).toTypedArray(),
    )
  }

  fun signal(t: AskThread, i: Int?, kind: String, reason: String? = null, note: String? = null) {
    if (!on()) return
    val rec = i?.let { t.turns.getOrNull(it) }
    val turnId = if (i != null && rec != null) AskLog.turnId(t.id, i, rec.at) else null
    // The FAQ reference is attached when the turn's reply is a FAQ or the signal itself is a
    // faq-open.
    val faq = if (rec?.reply?.faq == true || kind == "faq-open") AskLog.faqRef(t) else null
    // The note is cleaned and capped at 200 chars; an empty note is dropped.
    val n = note?.let { AskLogic.clean(it).take(AskEventJson.MAX_NOTE) }?.takeIf { it.isNotEmpty() }
    record(AskEvent.Signal(newId(), now(), kind, t.id, turnId, faq, reason, n))
  }

  /** Draw checkpoints. hidden is the only throttled kind (60s keyed globally by turnId). */
  fun drew(t: AskThread, i: Int, ev: String, code: String? = null, mode: String? = null) {
    if (!on()) return
    val rec = t.turns.getOrNull(i) ?: return
    val drawing = rec.reply?.drawing ?: return
    val turnId = AskLog.turnId(t.id, i, rec.at)
    val at = now()
    if (ev == "hidden") {
      synchronized(hiddenAt) {
        val last = hiddenAt[turnId]
        // Throttles per turnId: with a hidden emit at 10_000, one at 50_000 is dropped (40_000 <
        // 60_000) and one at 70_000 is recorded and becomes the new mark.
        if (last != null && at - last < HIDDEN_EVERY_MS) return
        hiddenAt[turnId] = at
      }
    }
    record(AskEvent.Draw(newId(), at, t.id, turnId, ev, drawing.use, drawing.skin,
      if (ev == "fail") code else null, if (ev == "view") mode else null))
  }

  /** Records the cue flipping on or off. */
  fun cue(on: Boolean) {
    // The parameter shadows on(), so the gate is reached through this.
    if (!this.on()) return
    record(AskEvent.Signal(newId(), now(), "cue", null, null, null, null, null, if (on) "on" else "off"))
  }

  /**
   * Folds a page visit's active time into the locally persisted per-day read tally and
   * records a read event whenever the tally reports one. resources.events doesn't affect
   * this path.
   */
  fun readVisit(pageId: String, bookId: String, releaseId: String, activeMs: Long) {
    // Visits with zero or negative active time never touch the tally.
    if (!on() || activeMs <= 0) return
    val store = readPrefs() ?: return
    val nowMs = now()
    val day = AskReadTally.day(nowMs)
    // Read, add and write happen under one lock so two concurrent visits can't both start from the
    // same old tally and lose one visit's time.
    val shipped = synchronized(this) {
      val old = AskReadTally.decode(store.getString(KEY_TALLY, null))
      val (fresh, seconds) = old.add(day, pageId, activeMs)
      runCatching { store.edit().putString(KEY_TALLY, fresh.encode()).apply() } // best-effort
      seconds
    }
    // A null seconds value means the tally has nothing to report yet, so no read event is recorded.
    val seconds = shipped ?: return
    record(AskEvent.Read(newId(), nowMs, pageId, bookId, releaseId, day, seconds))
  }

  private fun readPrefs(): SharedPreferences? {
    val ctx = app ?: return null
    return runCatching { ctx.getSharedPreferences(READ_PREFS, Context.MODE_PRIVATE) }.getOrNull()
  }

  /** One-shot retro log of existing thread history. */
  suspend fun backfill(context: Context) {
    if (!on()) return
    val prefs = askPrefs(context) ?: return
    if (prefs.getBoolean(KEY_BACKFILLED, false)) return
    AskThreads.attach(context)
    AskThreads.awaitReady()
    val catalog = papers()
    val events = AskEventBuild.backfill(AskThreads.threads.value, catalog, now(), ::newId)
    val out = outbox() ?: return
    // The backfilled flag is set only after the outbox write succeeds, so a failed write is
    // retried on the next call.
    runCatching { out.addAll(events) }.onSuccess {
      prefs.edit().putBoolean(KEY_BACKFILLED, true).apply()
    }
  }

  /** One send tick. */
  suspend fun sendPending(context: Context): AskEventSender.Result? {
    val out = outbox() ?: return null
    // Sending goes ahead if either the insights gate allows it or resource events are on.
    if (!AskInsightsGate.sendable() && !resEventsOn()) return null
    val asker = AskAsker.current(context) ?: return null
    // A test transport wins; the production transport is ignored under instrumentation.
    val tx = testTransport ?: (if (AskAiGraph.isInstrumented()) null else transport) ?: return null
    return AskEventSender.send(out, asker, BuildConfig.VERSION_NAME, tx)
  }

  fun newId(): String = "e-${UUID.randomUUID()}"

  private fun askPrefs(context: Context): SharedPreferences? =
    runCatching { context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE) }.getOrNull()

  /** Test seam; a no-op in this build. */
  fun overrideForTest(
    outbox: AskEventOutbox?,
    transport: (suspend (String) -> AskEventsReply)? = null,
    context: Context? = null,
  ) {
  }
}
