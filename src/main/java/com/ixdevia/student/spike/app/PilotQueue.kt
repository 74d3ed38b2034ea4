package com.ixdevia.student.spike.app

import com.ixdevia.student.spike.learn.store.ContentFiles
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * On-device queue of pilot events: one app file holding install id,
 * activated flag, dropped-loss count, and the event list. Bounded: past
 * [cap] the oldest NON-activation event drops and the loss is counted.
 * A 90-day-expired event is dropped at read time.
 */
internal class PilotQueue(
    private val dir: File,
    private val files: ContentFiles,
    private val cap: Int = 20_000,
) {
    /**
     * Every state change is written through save() before the method returns.
     */
    private val file = File(dir, "events.bin")
    private var state: JSONObject

    init {
        dir.mkdirs()
        state = if (file.exists()) {
            JSONObject(files.read(file).decodeToString())
        } else {
            JSONObject()
                .put("install", UUID.randomUUID().toString())
                .put("activated", false)
                .put("dropped", 0)
                .put("events", JSONArray())
        }
        // A stored file holding more than cap + 1 events fails construction with
        // IllegalArgumentException.
        require(state.getJSONArray("events").length() <= cap + 1)
        // A fresh state is written at once so the generated install id survives a restart.
        if (!file.exists()) save()
    }

    val install: String get() = state.getString("install")
    val activated: Boolean get() = state.getBoolean("activated")
    val size: Int get() = state.getJSONArray("events").length()

    fun add(event: JSONObject, activation: Boolean = false) {
        val events = state.getJSONArray("events")
        if (events.length() >= cap) {
            // The oldest non-activation event is evicted. If every event is an activation, index 0
            // (the oldest) goes instead.
            val victim = (0 until events.length()).firstOrNull {
                events.getJSONObject(it).getString("name") != "activation"
            } ?: 0
            events.remove(victim)
            // Each eviction adds exactly one to the loss count.
            state.put("dropped", state.getLong("dropped") + 1)
        }
        events.put(event)
        if (activation) state.put("activated", true)
        save()
    }

    /** Oldest sendable events (at most 100). Drops 90-day-expired ones first
     *  so they never consume a batch slot. */
    fun batch(now: Long): List<JSONObject> {
        val events = state.getJSONArray("events")
        // 90 days is 90 × 86,400,000 = 7,776,000,000 ms. An event whose "at" equals the cutoff is
        // kept.
        val cutoff = now - 90L * 86_400_000
        val fresh = JSONArray()
        var expired = 0
        for (i in 0 until events.length()) {
            val e = events.getJSONObject(i)
            if (e.getLong("at") >= cutoff) fresh.put(e) else expired++
        }
        // The file is rewritten only when something expired; expired events count as loss.
        if (expired > 0) {
            state.put("events", fresh).put("dropped", state.getLong("dropped") + expired)
            save()
        }
        // Up to 100 events are returned in stored order, so the oldest come first.
        return (0 until minOf(100, fresh.length()))
            .map { fresh.getJSONObject(it) }
    }

    /** Acknowledged client event ids leave the queue — and ONLY those ids, so
     *  events that arrived mid-sync survive. */
    fun acknowledge(ids: Set<String>) {
        val events = state.getJSONArray("events")
        state.put(
            "events",
            JSONArray(
                (0 until events.length()).map { events.getJSONObject(it) }
                    .filter { it.getString("id") !in ids },
            ),
        )
        save()
    }

    /** Returns and clears the pending dropped-event loss. */
    fun takeLoss(): Long {
        val loss = state.getLong("dropped")
        // A zero loss causes no file write.
        if (loss > 0) {
            state.put("dropped", 0)
            save()
        }
        return loss
    }

    /** Empties the queue and resets the loss count. */
    fun clear() {
        state.put("events", JSONArray()).put("dropped", 0)
        save()
    }

    private fun save() {
        val tmp = File(dir, "events.tmp")
        files.write(tmp, state.toString().toByteArray())
        // The temp file is synced before the rename, so the swapped-in file is never missing its
        // written bytes after a crash.
        RandomAccessFile(tmp, "rw").use { it.fd.sync() }
        // With ATOMIC_MOVE, events.bin is either the old or the new state. This throws if the
        // filesystem cannot move atomically.
        Files.move(
            tmp.toPath(),
            file.toPath(),
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE,
        )
    }
}
