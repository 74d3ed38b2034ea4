package com.ixdevia.student.spike.learn.store

import com.ixdevia.student.spike.learn.engine.AnswerShownEvent
import com.ixdevia.student.spike.learn.engine.EventCodec
import com.ixdevia.student.spike.learn.engine.LearningEvent
import com.ixdevia.student.spike.learn.engine.ReportFiledEvent
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * An append-only event log: a `.jsonl` file, one JSON object per line,
 * fsynced after every append.
 *
 * - Appends are idempotent by event `id` (an id already present is skipped).
 * - Replay is tolerant: a malformed line (e.g. a torn final line) is skipped.
 * - A hard byte cap keeps the device safe; an append that would exceed its
 *   limit is a no-op (returns 0) rather than risking a full-filesystem write.
 */
class EventLog(private val root: File) {

    private val file = File(root, FILE)
    private val mutex = Mutex()
    private var cache: ArrayList<LearningEvent>? = null
    private val ids = HashSet<String>()

    /** All events in append order, deduped by id. Safe to call from any thread. */
    suspend fun all(): List<LearningEvent> = mutex.withLock {
        withContext(Dispatchers.IO) { load().toList() }
    }

    /** The in-memory view (empty before the first [all]/[append] load). */
    fun cached(): List<LearningEvent> = synchronized(this) { cache?.toList() ?: emptyList() }

    /**
     * Returns false before the first load even if the id is on disk.
     */
    fun contains(id: String): Boolean = synchronized(this) { cache != null && ids.contains(id) }

    /**
     * Appends [events] idempotently (skipping ids already present, and in-batch
     * duplicates). Returns the number accepted.
     */
    suspend fun append(events: List<LearningEvent>): Int = mutex.withLock {
        withContext(Dispatchers.IO) {
            val current = load()
            val unique = LinkedHashMap<String, LearningEvent>()
            for (e in events) {
                if (ids.contains(e.id)) continue
                if (unique.containsKey(e.id)) continue
                unique[e.id] = e
            }
            // An empty batch, or one made only of known ids, returns 0 without touching the file.
            if (unique.isEmpty()) return@withContext 0

            val payload = unique.values.joinToString(separator = "") { EventCodec.encode(it) + "\n" }
                .toByteArray(Charsets.UTF_8)
            val currentSize = if (file.isFile) file.length() else 0L
            // A batch made only of reserved events may grow the log up to the
            // hard cap; any other batch stops RESERVED_MARGIN below it.
            val critical = unique.values.all { reserved(it) }
            // With MAX_BYTES = 16,777,216, a non-reserved batch is refused once the file would
            // pass 16,711,680 bytes.
            val limit = if (critical) MAX_BYTES else MAX_BYTES - RESERVED_MARGIN
            if (currentSize + payload.size > limit) return@withContext 0 // read-only: stop growing

            root.mkdirs()
            // If the file ends mid-line, a newline is written first so the new batch starts on its
            // own line and the torn fragment stays a single skipped line.
            val needsNewline = currentSize > 0 && lastByte() != '\n'.code
            FileOutputStream(file, true).use { out ->
                out.write((if (needsNewline) "\n" else "").toByteArray() + payload)
                out.fd.sync() // durable before the append is reported
            }
            synchronized(this@EventLog) {
                // current is the cached list returned by load, so this updates the cache in place,
                // and only after the fsync, so memory never lists events missing from disk.
                current.addAll(unique.values)
                ids.addAll(unique.keys)
            }
            unique.size
        }
    }

    /** Deletes the log file and drops the in-memory view. */
    suspend fun clear() = mutex.withLock {
        withContext(Dispatchers.IO) {
            file.delete()
            // Dropping the cache makes the next load read from disk, which yields an empty list
            // once the file is gone.
            synchronized(this@EventLog) { cache = null; ids.clear() }
        }
    }

    /** True when the log is within the reserved margin plus the safety margin of the cap. */
    suspend fun readOnly(): Boolean = withContext(Dispatchers.IO) { readOnlyNow() }
    /**
     * Threshold is 16,777,216 - 65,536 - 2,048 = 16,709,632 bytes.
     */
    fun readOnlyNow(): Boolean = file.isFile && file.length() >= MAX_BYTES - RESERVED_MARGIN - MARGIN

    /** True when the log is within the safety margin of the hard cap. */
    fun marginExhausted(): Boolean = file.isFile && file.length() >= MAX_BYTES - MARGIN

    fun sizeBytes(): Long = if (file.isFile) file.length() else 0L

    /**
     * Only called when the file is non-empty, so the seek position is never negative.
     */
    private fun lastByte(): Int = RandomAccessFile(file, "r").use {
        it.seek(it.length() - 1)
        it.read()
    }

    /** Loads (and caches) the on-disk log, deduping by id and tolerating bad lines. */
    private fun load(): ArrayList<LearningEvent> {
        // The cached list itself is returned; callers hold the mutex, and all() hands out a copy.
        cache?.let { return it }
        val list = ArrayList<LearningEvent>()
        val seen = HashSet<String>()
        if (file.isFile) {
            file.bufferedReader(Charsets.UTF_8).useLines { lines ->
                for (line in lines) {
                    val e = EventCodec.decode(line) ?: continue
                    // On duplicate ids the first line in the file wins.
                    if (seen.add(e.id)) list.add(e)
                }
            }
        }
        synchronized(this) {
            ids.clear()
            ids.addAll(seen)
            cache = list
        }
        return list
    }

    companion object {
        const val FILE = "events.jsonl"

        // Hard byte cap for the log file.
        const val MAX_BYTES = 16 * 1024 * 1024L

        // Safety margin below the cap, used by the read-only and exhaustion checks.
        private const val MARGIN = 2 * 1024L

        // Space below the cap that only answerShown and reportFiled events may use.
        const val RESERVED_MARGIN = 64 * 1024L

        fun reserved(e: LearningEvent): Boolean =
            e is AnswerShownEvent || e is ReportFiledEvent
    }
}
