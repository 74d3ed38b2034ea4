package com.ixdevia.student.spike.resources

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.ixdevia.student.spike.learn.store.AtomicFile
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Per-resource progress, device-local, in its own `resources/progress-1.json`.
 *
 * Writes go through [AtomicFile] under a mutex, with the blocking IO on the IO dispatcher.
 */
object ResourceProgress {
  const val SCHEMA = "resource-progress-1"
  const val FILE = "resources/progress-1.json"
  /**
   * 4 shl 20 = 4,194,304 bytes (4 MiB), the cap for both reading and writing.
   */
  private const val MAX_BYTES = 4 shl 20

  private val state = MutableStateFlow<Map<String, ResProgress>>(emptyMap())
  val flow: StateFlow<Map<String, ResProgress>> = state.asStateFlow()

  /**
   * The same map, advanced by every non-live update, by live updates that
   * [ResProgressRules.settles] approves, by [forget] and by the file load.
   */
  private val settledState = MutableStateFlow<Map<String, ResProgress>>(emptyMap())
  val settled: StateFlow<Map<String, ResProgress>> = settledState.asStateFlow()

  // Supervisor job: one failed write doesn't cancel the later ones.
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  private val mutex = Mutex()

  @Volatile
  private var file: File? = null

  @Volatile
  private var loaded = false

  fun attach(context: Context) {
    // The first context to attach fixes the file; later calls return without reloading.
    if (file != null) return
    synchronized(this) {
      if (file == null) file = File(context.applicationContext.filesDir, FILE)
    }
    load()
  }

  fun get(id: String): ResProgress? = state.value[id]

  /**
   * Apply [change] to [r]'s entry (starting from null).
   *
   * The detail [flow] always advances, but a [live] update reaches [settled] only once
   * [ResProgressRules.settles] approves of it against the settled entry.
   */
  fun update(r: Res, live: Boolean = false, change: (ResProgress?) -> ResProgress) {
    val next = change(state.value[r.id])
    state.value = state.value + (r.id to next)
    // A settling update copies the whole detail map, so earlier unsettled live entries for other
    // ids settle with it.
    if (!live || ResProgressRules.settles(settledState.value[r.id], next)) {
      settledState.value = state.value
    }
    save()
  }

  fun forget(ids: Collection<String>) {
    // Nothing to remove means no emission and no write.
    if (ids.none { it in state.value }) return
    state.value = state.value - ids.toSet()
    settledState.value = state.value
    save()
  }

  private fun load() {
    if (loaded) return
    // Set before reading, so a missing or unreadable file is not retried.
    loaded = true
    val f = file ?: return
    val raw = AtomicFile.read(f, MAX_BYTES) ?: return
    val loadedMap = decode(raw)
    // Live writes that beat the load must not be overwritten by it.
    state.value = loadedMap + state.value
    settledState.value = state.value
  }

  private fun save() {
    // Before attach there is no file, and changes stay in memory only.
    val f = file ?: return
    scope.launch {
      mutex.withLock {
        try {
          // The map is taken when the lock is held, not at launch, so a queued write stores the
          // latest state.
          AtomicFile.write(f, encode(state.value), MAX_BYTES)
        } catch (_: Throwable) {
          // A failed write is dropped; the next save writes the whole map again.
        }
      }
    }
  }

  fun encode(m: Map<String, ResProgress>): String {
    val items = JSONObject()
    // Sorted keys make the same map encode to the same text.
    m.entries.sortedBy { it.key }.forEach { items.put(it.key, it.value.encode()) }
    return JSONObject().put("schema", SCHEMA).put("items", items).toString()
  }

  /** Tolerant read: a corrupt or alien file decodes to "nothing known", never to a crash. */
  fun decode(text: String): Map<String, ResProgress> =
    try {
      val root = JSONObject(text)
      if (root.optString("schema") != SCHEMA) emptyMap()
      else {
        val items = root.getJSONObject("items")
        items
          .keys()
          .asSequence()
          .filter { ResourceSetJson.RES_ID.matches(it) }
          .mapNotNull { id -> items.optJSONObject(id)?.let { ResProgress.decode(it) }?.let { id to it } }
          .toMap()
      }
    } catch (_: Throwable) {
      emptyMap()
    }

  @VisibleForTesting
  fun overrideForTest(f: File?) {
  }
}
