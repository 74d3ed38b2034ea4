/*
 * Runs one background download queue for media files keyed by their hash. It resumes partial
 * files, checks their size and hash, and installs them into the media store. attach must run
 * first: until it sets the store, enqueue, persist and restore do nothing. enqueue, cancel and the
 * network and preference flows all call kick, which starts at most one worker coroutine; that
 * worker drains eligible requests through download, once and finish. Per-hash progress is
 * published through states, and the queue is saved to JSON after enqueue, cancel and each finished
 * request, then reloaded on attach.
 */
package com.ixdevia.student.spike.resources

import android.content.Context
import com.ixdevia.student.spike.learn.store.AtomicFile
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

object ResourceDownloads {
    /**
     * Per-hash status. A hash is absent when it is idle, stored or cancelled; Failed entries stay
     * until clear removes them.
     */
    private val state = MutableStateFlow<Map<String, DlState>>(emptyMap())
    val states: StateFlow<Map<String, DlState>> = state.asStateFlow()
    /**
     * Eagerly shared from creation, so value is current even with no collectors; it re-emits only
     * when DlState.coarse yields a different map.
     */
    val coarse: StateFlow<Map<String, DlState>> =
        state.map { DlState.coarse(it) }.distinctUntilChanged()
            .stateIn(CoroutineScope(SupervisorJob() + Dispatchers.Default), SharingStarted.Eagerly, emptyMap())

    /**
     * Guarded by its own monitor at every access; a request stays in the list while it downloads
     * and leaves only once download returns.
     */
    internal val queue = ArrayList<DlRequest>()
    private val mutex = Mutex()
    @Volatile private var worker: kotlinx.coroutines.Job? = null
    /**
     * Hash being downloaded now; cancel compares against it to decide whether to stop the worker.
     */
    @Volatile private var current: String? = null
    @Volatile private var attached = false
    @Volatile private var store: MediaStore? = null
    @Volatile private var testTransport: MediaTransport? = null
    @Volatile var transport: MediaTransport? = null
    @Volatile private var scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile var allowed: () -> Boolean = { true }
    /**
     * Default delay for retry number a is 2^(2a) seconds with the exponent capped at 10: attempt 1
     * waits 4,000 ms, attempt 2 waits 16,000 ms, and the cap is 1,024 s.
     */
    @Volatile var backoffMs: (Int) -> Long = { a -> (1L shl (2 * a).coerceAtMost(10)) * 1000L }

    private const val QUEUE = "queue-1.json"
    /**
     * Running updates are published at most once per 256 KiB, plus once at completion.
     */
    private const val PROGRESS_STEP = 256 * 1024L

    fun attach(context: Context) {
        // Double-checked under the object's monitor, so repeated calls register the collectors
        // only once.
        if (attached) return
        synchronized(this) {
            if (attached) return
            attached = true
            store = Media.attach(context)
            NetworkState.attach(context)
            // Small requests bypass this check everywhere in the queue; only large ones wait on
            // the Wi-Fi-only preference.
            allowed = { !ResourcePrefs.get(context).wifiOnly || NetworkState.now == Net.WIFI }
            // A caller-set handler is kept; the default shows one message on success and another
            // on failure, and only for non-small requests.
            if (onDone == null) onDone = { r, ok ->
                if (!r.small) ResourceUi.say(
                    if (ok) "নামানো হলো · এখন নেট ছাড়াই দেখা যাবে"
                    else "নামানো গেল না · পরে আবার চেষ্টা করো"
                )
            }
            restore()
            scope.launch { runCatching { ResourceGraph.expireCached(context.applicationContext) } }
            scope.launch { NetworkState.flow.collect { kick() } }
            scope.launch { ResourcePrefs.flow.collect { kick() } }
        }
    }

    @Volatile var onDone: ((DlRequest, Boolean) -> Unit)? = null

    fun enqueue(r: DlRequest) {
        val s = store ?: return
        // Already-installed or already-queued hashes are ignored, so duplicate enqueues are
        // harmless.
        if (s.has(r.sha)) return
        synchronized(queue) {
            if (queue.any { it.sha == r.sha }) return
            queue.add(r)
        }
        state.value = state.value + (r.sha to DlState.Queued(waitingWifi = !r.small && !allowed()))
        persist()
        kick()
    }

    fun cancel(sha: String) {
        synchronized(queue) { queue.removeAll { it.sha == sha } }
        val w = worker
        // Cancelling the worker stops the whole loop, so the completion handler calls kick to
        // restart it for the remaining requests.
        if (current == sha && w != null) {
            w.cancel()
            w.invokeOnCompletion {
                // A progress write that landed during the cancel is dropped once the worker has stopped.
                if (synchronized(queue) { queue.none { it.sha == sha } }) state.update { it - sha }
                kick()
            }
        }
        state.update { it - sha }
        persist()
    }

    fun clear(sha: String) {
        // Only failures are cleared; a queued or running entry is left alone.
        if (state.value[sha] is DlState.Failed) state.value = state.value - sha
    }

    fun kick() {
        synchronized(this) {
            // Shares the monitor with attach, whose restore reaches kick while already holding it;
            // the monitor is reentrant, so that nested call proceeds.
            if (worker?.isActive == true) return
            worker = scope.launch {
                run()
                // Work that arrived after the loop's last empty scan must not be stranded.
                while (synchronized(queue) { queue.any { it.small || allowed() } }) run()
            }
        }
    }

    private val persistLock = Mutex()

    private suspend fun run() {
        try {
            while (true) {
                // First eligible request in insertion order; a non-small request is skipped while
                // allowed() is false.
                val next = synchronized(queue) { queue.firstOrNull { it.small || allowed() } }
                synchronized(queue) {
                    // Refreshes waitingWifi on every other large request, so a network or
                    // preference change shows up on the next scan.
                    for (r in queue) if (r !== next && !r.small)
                        state.value = state.value + (r.sha to DlState.Queued(waitingWifi = !allowed()))
                }
                if (next == null) break
                current = next.sha
                val ok = download(next)
                current = null
                synchronized(queue) { queue.removeAll { it.sha == next.sha } }
                persist()
                // A throwing handler must not end the loop and strand later requests.
                runCatching { onDone?.invoke(next, ok) }
            }
        } catch (e: CancellationException) {
            current = null
            throw e
        }
    }

    private suspend fun download(r: DlRequest): Boolean {
        val s = store ?: return false
        val t = testTransport ?: transport ?: run {
            state.value = state.value + (r.sha to DlState.Failed(NETWORK))
            return false
        }
        var attempt = 0
        while (true) {
            // runCatching also catches cancellation, so the next check rethrows it instead of
            // treating it as a retryable error.
            val result = runCatching { once(s, t, r) }
            val last = result.exceptionOrNull()
            if (last is CancellationException) throw last
            val outcome = result.getOrNull()
            if (outcome != null) {
                // finish returns an empty string after installing; any other string is a permanent
                // failure code and is not retried.
                if (outcome == "") {
                    state.value = state.value - r.sha
                    return true
                }
                state.value = state.value + (r.sha to DlState.Failed(outcome))
                return false
            }
            val retryable = when (last) {
                is MediaHttpException -> last.status >= 500 || last.status == 408 || last.status == 429
                else -> true
            }
            attempt++
            if (!retryable || attempt >= RETRIES) break
            state.value = state.value + (r.sha to DlState.Queued(false))
            delay(backoffMs(attempt))
        }
        state.value = state.value + (r.sha to DlState.Failed(NETWORK))
        return false
    }

    private suspend fun once(s: MediaStore, t: MediaTransport, r: DlRequest): String {
        s.dir.mkdirs()
        val part = s.part(r.sha)
        var offset = s.preparePartial(r.sha, r.bytes)
        // A zero offset is excluded so that an empty partial never skips the request.
        if (offset == r.bytes && offset > 0L) {
            // Already complete → verify and install rather than re-fetch.
            return finish(s, r, part)
        }
        state.value = state.value + (r.sha to DlState.Running(offset, r.bytes))
        t.open(r.sha, offset).use { resp ->
            when (resp.status) {
                // 206 resumes at offset; a reported total that differs from the expected size
                // discards the partial.
                206 -> if (resp.total >= 0 && resp.total != r.bytes) { part.delete(); return SIZE_MISMATCH }
                // 200 sends the whole body, so writing restarts from byte 0.
                200 -> { offset = 0; if (resp.length >= 0 && resp.length != r.bytes) return SIZE_MISMATCH }
                else -> throw MediaHttpException(resp.status)
            }
            var got = offset
            var lastReported = 0L
            s.append(part, r.bytes, offset).use { out ->
                val buf = ByteArray(65_536)
                while (true) {
                    val n = resp.input.read(buf)
                    if (n < 0) break
                    // Stops before writing past the expected size, so the partial can never grow
                    // beyond r.bytes.
                    if (got + n > r.bytes) { out.close(); part.delete(); return SIZE_MISMATCH }
                    out.write(buf, 0, n)
                    got += n
                    if (got - lastReported >= PROGRESS_STEP || got == r.bytes) {
                        lastReported = got
                        state.value = state.value + (r.sha to DlState.Running(got, r.bytes))
                    }
                    // Gives cancel a suspension point between chunks.
                    kotlinx.coroutines.yield()
                }
                out.flush()
            }
        }
        // A stream that ended early throws, and the retry resumes from the bytes already written.
        if (s.partialLength(r.sha) < r.bytes) throw java.io.IOException("short read")
        return finish(s, r, part)
    }

    private fun finish(s: MediaStore, r: DlRequest, part: java.io.File): String {
        // Re-checked here too, because the already-complete path in once comes straight to this
        // function.
        if (s.partialLength(r.sha) != r.bytes) { part.delete(); return SIZE_MISMATCH }
        val hash = try { s.digest(part) }
        catch (e: java.io.IOException) {
            // Only these two digest errors count as bad content; any other IOException is rethrown
            // and retried by download.
            if (e.message == "CONTENT_AUTHENTICATION" || e.message == "CONTENT_TRUNCATED") {
                part.delete(); return HASH_MISMATCH
            }
            throw e
        }
        if (hash != r.sha) { part.delete(); return HASH_MISMATCH }
        s.put(
            MediaEntry(r.sha, r.bytes, r.purpose, r.paperId, r.resourceId, r.q, System.currentTimeMillis()),
            part
        )
        return ""
    }

    /** Serialized: concurrent callers can't interleave writes. */
    private fun persist() {
        val s = store ?: return
        // The snapshot is taken inside the lock, so each write stores the queue as it is when the
        // write runs, and the last write comes after the last change. Write errors are swallowed.
        scope.launch {
            persistLock.withLock {
                val snap = synchronized(queue) { queue.toList() }
                runCatching {
                    AtomicFile.write(
                        File(s.dir, QUEUE),
                        JSONObject().put("schema", "media-queue-1")
                            .put("queue", org.json.JSONArray(snap.map { it.encode() })).toString(),
                        1024 * 1024
                    )
                }
            }
        }
    }

    private fun restore() {
        val s = store ?: return
        val text = AtomicFile.read(File(s.dir, QUEUE), 1024 * 1024) ?: return
        // An unreadable or malformed file restores nothing and leaves the queue empty.
        val arr = runCatching { JSONObject(text).getJSONArray("queue") }.getOrNull() ?: return
        for (i in 0 until arr.length()) {
            val r = DlRequest.decode(arr.optJSONObject(i) ?: continue) ?: continue
            if (!s.has(r.sha)) synchronized(queue) { if (queue.none { it.sha == r.sha }) queue.add(r) }
        }
        // Replaces the whole state map, so this runs once, from attach, before any other entries
        // exist.
        state.value = synchronized(queue) {
            queue.associate { it.sha to DlState.Queued(waitingWifi = !it.small && !allowed()) }
        }
        kick()
    }

    /** Bytes remaining for [r]. */
    fun remaining(r: DlRequest): Long {
        // Before attach the store is null, so the full r.bytes is reported.
        val s = store
        val have = s?.partialLength(r.sha) ?: 0L
        return r.bytes - have
    }

    /** Test hook. */
    fun overrideForTest(store: MediaStore?, transport: MediaTransport?, allowed: () -> Boolean = { true }) {
    }

    const val HASH_MISMATCH = "HASH_MISMATCH"
    const val SIZE_MISMATCH = "SIZE_MISMATCH"
    const val NETWORK = "NETWORK"

    /**
     * Total attempts per request, not retries after the first.
     */
    const val RETRIES = 3
}
