package com.ixdevia.student.spike.resources

import com.ixdevia.student.spike.app.PilotAnalytics
import com.ixdevia.student.spike.ask.AskEvent
import com.ixdevia.student.spike.ask.AskEvents

/**
 * The resource layer's analytics surface. Every event is recorded through [AskEvents];
 * all but progress events also go to [PilotAnalytics]. Progress is rate-limited to one
 * per [PROGRESS_MS] per resource unless forced.
 */
object ResourceEvents {

    /** Clock for event times and progress throttling; a var so tests can step time. */
    @Volatile
    var now: () -> Long = { System.currentTimeMillis() }

    private val lastProgress = HashMap<String, Long>()
    private val doneSent = HashSet<String>()
    private val stepSent = HashSet<String>()

    private fun base(r: Res, ev: String, surface: String? = null): AskEvent.Res =
        AskEvent.Res(
            id = AskEvents.newId(),
            at = now(),
            res = r.id,
            v = r.version,
            ev = ev,
            from = surface,
        )

    private fun send(event: AskEvent.Res) {
        // Progress events skip PilotAnalytics but are still recorded through AskEvents below.
        if (event.ev != "progress") {
            PilotAnalytics.action("resource_${event.ev}", event.res)
        }
        // Recording failures are swallowed so analytics never break the caller.
        runCatching { AskEvents.recordRes(event) }
    }

    fun open(r: Res, from: String) = send(base(r, "open", from))
    fun gate(r: Res, from: String) = send(base(r, "gate", from))
    fun handoff(r: Res, host: String) = send(base(r, "handoff", PLAYER).copy(host = host))
    fun fail(r: Res, kind: String) = send(base(r, "fail", PLAYER).copy(kind = kind))
    fun download(r: Res, q: String?, bytes: Long, net: Net) =
        send(base(r, "download").copy(q = q, bytes = bytes, net = net.wire))
    fun delete(r: Res, q: String?, bytes: Long) =
        send(base(r, "delete").copy(q = q, bytes = bytes))

    /** Throttled save. [force] bypasses the throttle. Keyed by resource — two resources
     *  watched alternately each keep their own 60s cadence. */
    @Synchronized
    fun progress(r: Res, pos: Int, dur: Int, q: String?, net: String, speed: Int, force: Boolean = false) {
        val t = now()
        // A resource with no entry starts from 0. For example, with the last send at 10_000, a
        // call at 69_999 is skipped and one at 70_000 is sent.
        if (!force && t - (lastProgress[r.id] ?: 0L) < PROGRESS_MS) return
        // This is stored before sending, so a forced call also restarts the window.
        lastProgress[r.id] = t
        send(base(r, "progress", PLAYER).copy(pos = pos, dur = dur, q = q, net = net, speed = speed))
    }

    /** Finish event — sent once per resource version. */
    @Synchronized
    fun done(r: Res) {
        // The key includes the version, so a new version can send done again. add returns false
        // for a duplicate.
        if (!doneSent.add("${r.id}@${r.version}")) return
        send(base(r, "done", PLAYER))
    }

    /** Step event — sent once per resource version and step, skipping steps in [seen]. */
    @Synchronized
    fun step(r: Res, k: Int, seen: Set<Int>) {
        // Steps in seen are skipped without being added to stepSent.
        if (k in seen) return
        if (!stepSent.add("${r.id}@${r.version}#$k")) return
        send(base(r, "step", PLAYER).copy(k = k))
    }

    fun sim(r: Res, k: Int, solved: Boolean, hint: Boolean) =
        send(base(r, "sim", PLAYER).copy(k = k, solved = solved, hint = hint))

    /** Problem report. [note] is trimmed and cut to 200 chars; a blank note is sent as null. */
    fun report(r: Res, kind: String, note: String?, pos: Int?) {
        // Trimming happens before the cut, so the 200 chars exclude outer whitespace.
        val trimmed = note?.trim()?.take(200)?.takeIf { it.isNotEmpty() }
        send(base(r, "report", PLAYER).copy(kind = kind, note = trimmed, pos = pos))
    }

    private const val PLAYER = "player"
    const val PROGRESS_MS = 60_000L

    @Synchronized
    fun resetForTest() {
        // Only the throttle and the once-only sets are cleared; now is left as set.
        lastProgress.clear()
        doneSent.clear()
        stepSent.clear()
    }
}
