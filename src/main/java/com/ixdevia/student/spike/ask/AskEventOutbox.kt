/*
 * Keeps a queue of events in a line-per-record JSON file: event lines hold an encoded event under
 * "e", and sent lines list event ids under "sent". Every public call holds one mutex and runs on
 * the IO dispatcher. Each call works from a cached fold that is parsed from disk once and then
 * updated in memory after every write. When unsent events pass the cap, some are dropped and the
 * file is rewritten with only its unsent events. A file past the compaction size that has sent ids
 * is rewritten the same way.
 */
package com.ixdevia.student.spike.ask

import com.ixdevia.student.spike.learn.store.AtomicFile
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.HashSet
import java.util.LinkedHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Append-only JSONL outbox of events keyed by stable id; sent markers are appended as separate lines. */
class AskEventOutbox(private val file: File) {

    private val mutex = Mutex()
    /**
     * Null until the first load. After a successful rewrite it holds a fold with no sent ids and a
     * skipped count of zero.
     */
    private var fold: AskEventFold? = null

    suspend fun add(vararg events: AskEvent): Int = addAll(events.toList())

    suspend fun addAll(events: List<AskEvent>): Int = mutex.withLock {
        withContext(Dispatchers.IO) {
            val loaded = load()
            val seen = loaded.events.mapTo(HashSet()) { it.id }
            // seen.add returns false for an id already stored or earlier in this batch, so only
            // the first copy of an id is kept. Events that bounded maps to null are discarded.
            val accepted = events.asSequence()
                .mapNotNull { AskEventJson.bounded(it) }
                .filter { AskEventJson.valid(it) && seen.add(it.id) }
                .toList()
            if (accepted.isEmpty()) return@withContext 0
            accepted.runCatching {
                append(joinToString("\n") {
                    JSONObject().put("e", AskEventJson.encode(it)).toString()
                })
            }
            val next = loaded.copy(events = loaded.events + accepted)
            // For example, 2,003 unsent events give 3 dropped before the rewrite. Plain compaction
            // needs sent ids, because without them a rewrite would keep every event.
            fold = if (next.unsent.size > MAX_UNSENT) rewrite(drop(next))
            else if (file.length() > COMPACT_BYTES && next.sent.isNotEmpty()) rewrite(next)
            else next
            accepted.size
        }
    }

    suspend fun unsent(): List<AskEvent> = mutex.withLock {
        withContext(Dispatchers.IO) { load().unsent }
    }

    suspend fun count(): Int = unsent().size

    suspend fun markSent(ids: Collection<String>) = mutex.withLock {
        withContext(Dispatchers.IO) {
            val loaded = load()
            val known = loaded.events.mapTo(HashSet()) { it.id }
            // Ids only count once, only if stored, and only if not already marked sent.
            val attempted = ids.distinct().filter { it in known && it !in loaded.sent }
            if (attempted.isEmpty()) return@withContext
            attempted.runCatching {
                append(JSONObject()
                    .put("sent", JSONArray(this))
                    .put("at", System.currentTimeMillis())
                    .toString())
            }
            val next = loaded.copy(sent = loaded.sent + attempted)
            // attempted is non-empty here, so next always has sent ids to compact away.
            fold = if (file.length() > COMPACT_BYTES) rewrite(next) else next
        }
    }

    /**
     * A missing or unreadable file folds as empty text.
     */
    private fun load(): AskEventFold =
        fold ?: foldText(if (file.isFile) runCatching { file.readText(Charsets.UTF_8) }.getOrDefault("") else "")
            .also { fold = it }

    private fun drop(folded: AskEventFold): AskEventFold {
        val overflow = folded.unsent.size - MAX_UNSENT
        if (overflow <= 0) return folded
        // take(overflow - dropIds.size) caps each type at what is still needed. For example, with
        // an overflow of 3 and two unsent Read events, both Reads are dropped, then one Draw, and
        // later types contribute none.
        val dropIds = HashSet<String>()
        // Unsent events are dropped type by type in this order until the overflow is covered.
        listOf(
            AskEvent.Read::class.java,
            AskEvent.Draw::class.java,
            AskEvent.Res::class.java,
            AskEvent.Signal::class.java,
            AskEvent.Turn::class.java,
        ).forEach { type ->
            folded.unsent.asSequence()
                .filter { type.isInstance(it) }
                .take(overflow - dropIds.size)
                .forEach { dropIds += it.id }
        }
        return folded.copy(events = folded.events.filter { it.id !in dropIds })
    }

    /**
     * If the write throws, the fold is returned unchanged and the longer file stays. On success
     * the sent set is empty, because sent events no longer appear in the file.
     */
    private fun rewrite(folded: AskEventFold): AskEventFold {
        val kept = folded.unsent
        val text = kept.joinToString("") {
            JSONObject().put("e", AskEventJson.encode(it)).toString() + '\n'
        }
        return runCatching {
            AtomicFile.write(file, text, MAX_FILE_BYTES)
        }.fold({ AskEventFold(kept, emptySet(), 0) }, { folded })
    }

    private fun append(line: String) {
        file.parentFile?.mkdirs()
        // If the file does not end in a newline, for example after a cut-off write, one is written
        // first so the new line stays separate.
        val needsSeparator = file.isFile && file.length() > 0L && FileInputStream(file).use {
            it.skip(file.length() - 1L)
            it.read() != '\n'.code
        }
        FileOutputStream(file, true).use {
            if (needsSeparator) it.write('\n'.code)
            it.write((line + '\n').toByteArray(Charsets.UTF_8))
            it.flush()
            // Forces the bytes to storage before returning.
            it.fd.sync()
        }
    }

    companion object {
        const val FILE = "ask/events-1.jsonl"
        const val MAX_UNSENT = 2_000
        const val MAX_FILE_BYTES = 16 * 1024 * 1024
        const val COMPACT_BYTES = 256 * 1024L

        fun forFilesDir(filesDir: File) = AskEventOutbox(File(filesDir, FILE))

        fun foldText(text: String): AskEventFold {
            val byId = LinkedHashMap<String, AskEvent>()
            val sent = HashSet<String>()
            var skipped = 0
            text.split('\n').forEach { raw ->
                val line = raw.trim()
                if (line.isEmpty()) return@forEach
                val value = AskEventJson.parseLine(line)
                val record = value?.optJSONObject("e")
                when {
                    record != null -> {
                        val event = AskEventJson.decode(record)
                        /**
                         * The first line for an id wins. Later duplicates and undecodable records
                         * count as skipped.
                         */
                        if (event != null && !byId.containsKey(event.id)) byId[event.id] = event
                        else skipped++
                    }
                    // A sent id is kept only if it is a string naming an event already read above
                    // it. A "sent" value that is not an array counts as skipped.
                    value?.has("sent") == true -> value.optJSONArray("sent")
                        ?.let { ids ->
                            repeat(ids.length()) { i ->
                                if (ids.opt(i) is String && ids.getString(i) in byId) sent += ids.getString(i)
                            }
                        } ?: skipped++
                    else -> skipped++
                }
            }
            // LinkedHashMap keeps events in first-seen order.
            return AskEventFold(byId.values.toList(), sent, skipped)
        }
    }
}
