package com.ixdevia.student.spike.ask

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends queued [AskEvent]s through a caller-supplied transport.
 *
 * Splits the backlog into independent batches — ≤ [MAX_BATCH] events and ≤
 * ~[MAX_BATCH_BYTES] of encoded payload each. Ids the reply lists as
 * `accepted`, `duplicates` or `rejected` are dropped from the outbox. A batch
 * failing with a non-retryable 400/413/422 is dropped as well, since it can
 * never succeed. Any other failure STOPS the pass and leaves that batch +
 * everything after it queued, so later calls can retry it.
 */
object AskEventSender {

    private const val TAG = "IxdeViaAsk"

    /** Per-batch limits on event count and encoded size. */
    internal const val MAX_BATCH = 50
    internal const val MAX_BATCH_BYTES = 60 * 1024

    /** Statuses where the batch itself is bad — drop it rather than wedge the queue. */
    private val DROP_STATUSES = setOf(400, 413, 422)

    /** Serialises sends so two overlapping passes don't interleave their batches. */
    private val mutex = Mutex()

    data class Result(val sent: Int, val rejected: Int, val left: Int, val failed: Boolean)

    /**
     * Splits [events] into batches that each fit the caps once JSON-encoded
     * (event JSON + array separator, plus the fixed `install`/`app` envelope).
     * Pure — no network, no outbox.
     */
    fun batches(
        events: List<AskEvent>,
        install: String,
        app: String,
    ): List<List<AskEvent>> {
        val out = ArrayList<List<AskEvent>>()
        var current = ArrayList<AskEvent>()
        // The size of the envelope with an empty events array, added back whenever a new batch
        // starts.
        val base = body(install, app, emptyList()).toByteArray().size
        var bytes = base
        for (ev in events) {
            // The first event in a batch has no comma, so the estimate runs one byte high, which
            // only errs toward smaller batches.
            val evBytes = AskEventJson.bytes(ev) + 1 // + "," separator
            // The non-empty check means an event that alone exceeds MAX_BATCH_BYTES still gets a
            // batch of its own instead of looping or being skipped, so a single-event batch can go
            // over the byte cap.
            if (current.isNotEmpty() &&
                (current.size >= MAX_BATCH || bytes + evBytes > MAX_BATCH_BYTES)
            ) {
                out.add(current)
                current = ArrayList()
                bytes = base
            }
            current.add(ev)
            bytes += evBytes
        }
        if (current.isNotEmpty()) out.add(current)
        return out
    }

    /** Builds the wire body for one batch. */
    fun body(install: String, app: String, events: List<AskEvent>): String =
        JSONObject()
            .put("install", install)
            .put("app", app)
            .put("events", JSONArray(events.map { AskEventJson.encode(it) }))
            .toString()

    /**
     * Drains [outbox]. [transport] sends one batch body and returns the parsed
     * reply or throws an [ApiException]. Mutex-guarded, and it snapshots the
     * backlog up front: events queued *during* the drain wait for the next pass.
     */
    suspend fun send(
        outbox: AskEventOutbox,
        install: String,
        app: String,
        transport: suspend (String) -> AskEventsReply,
    ): Result = mutex.withLock {
        val events = outbox.unsent()
        if (events.isEmpty()) return Result(sent = 0, rejected = 0, left = 0, failed = false)
        var sent = 0
        var rejected = 0
        var failed = false
        for (batch in batches(events, install, app)) {
            val ids = batch.map { it.id }.toSet()
            val reply = try {
                transport(body(install, app, batch))
            } catch (e: CancellationException) {
                // Rethrown so the generic catch below cannot swallow cancellation and count it as
                // a send failure.
                throw e
            } catch (e: ApiException.Http) {
                // A null retryable counts as not retryable, so only an explicit true keeps a
                // 400/413/422 batch queued.
                if (e.retryable != true && e.status in DROP_STATUSES) {
                    outbox.markSent(ids) // bad batch: drop it
                    rejected += ids.size
                    continue
                } else {
                    failed = true
                    break // anything else: stop, keep this + later batches queued
                }
            } catch (e: Exception) {
                failed = true
                break // network / decode: same policy
            }
            // Only ids we actually sent are ack'd — never one the
            // response invented.
            val ok = (reply.accepted + reply.duplicates).filter { it in ids }
            // Ids sent but missing from every reply list are not marked sent, so they stay queued
            // for a later pass.
            val refused = reply.rejected.map { it.first }.filter { it in ids }
            if (refused.isNotEmpty()) {
                // Log only the count.
                runCatching { Log.i(TAG, "ask-events: ${refused.size} event(s) refused") }
            }
            outbox.markSent(ok + refused)
            sent += ok.size
            rejected += refused.size
        }
        // Counted after the drain, so this includes events queued while the pass was running.
        Result(sent, rejected, outbox.count(), failed)
    }
}
