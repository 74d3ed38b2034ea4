package com.ixdevia.student.spike.resources

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The resource playback settings, persisted in the reader's own `SharedPreferences` file and
 * published as a [StateFlow] so the settings screen and the player read the same snapshot.
 */
object ResourcePrefs {
  const val PREFS = "book-reader"

  const val MARKS = "resMarks"
  const val CC = "resCc"
  const val SAVER = "resSaver"
  const val QUALITY = "resQuality"
  const val WIFI_ONLY = "resWifiOnly"

  private val KEYS = setOf(MARKS, CC, SAVER, QUALITY, WIFI_ONLY)

  private val state = MutableStateFlow(ResSettings())
  val flow: StateFlow<ResSettings> = state.asStateFlow()

  @Volatile
  private var loaded = false
  // Held strongly: SharedPreferences keeps its change listeners only weakly.
  private var listener: SharedPreferences.OnSharedPreferenceChangeListener? = null

  fun get(context: Context): ResSettings {
    if (!loaded) load(context)
    return state.value
  }

  // Each write commits, then pushes the fresh snapshot so an open settings screen repaints
  // immediately.

  fun setMarks(context: Context, m: ResMarks) = edit(context) { putString(MARKS, m.wire) }

  fun setCc(context: Context, on: Boolean) = edit(context) { putBoolean(CC, on) }

  fun setSaver(context: Context, on: Boolean) = edit(context) { putBoolean(SAVER, on) }

  fun setQuality(context: Context, q: String) =
    edit(context) { putString(QUALITY, if (q == "hi") "hi" else "lo") }

  fun setWifiOnly(context: Context, on: Boolean) = edit(context) { putBoolean(WIFI_ONLY, on) }

  private fun edit(context: Context, block: SharedPreferences.Editor.() -> Unit) {
    if (!loaded) load(context)
    try {
      prefs(context).edit().also(block).commit()
    } catch (_: Throwable) {
      // A failed write leaves the stored values as they were; the read below republishes them.
    }
    // Re-read from the file rather than built from the argument, so the snapshot matches what is
    // actually stored.
    state.value = read(prefs(context))
  }

  private fun prefs(context: Context): SharedPreferences =
    context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  private fun read(p: SharedPreferences): ResSettings =
    try {
      ResSettings(
        marks = ResMarks.of(p.getString(MARKS, null)),
        cc = p.getBoolean(CC, true),
        saver = p.getBoolean(SAVER, true),
        quality = if (p.getString(QUALITY, "lo") == "hi") "hi" else "lo",
        wifiOnly = p.getBoolean(WIFI_ONLY, true),
      )
    } catch (_: Throwable) {
      // A broken read falls back to the defaults.
      ResSettings()
    }

  @Synchronized
  private fun load(context: Context) {
    // Checked again under the lock because callers test the flag unlocked, so only one load
    // registers a listener.
    if (loaded) return
    val p =
      try {
        prefs(context)
      } catch (_: Throwable) {
        // If the file can't be opened, the defaults stay published and the load is not retried.
        null
      }
    if (p != null) {
      state.value = read(p)
      val l = SharedPreferences.OnSharedPreferenceChangeListener { ps, k ->
        if (k in KEYS) state.value = read(ps)
      }
      listener = l
      try {
        p.registerOnSharedPreferenceChangeListener(l)
      } catch (_: Throwable) {
        // Without the listener only outside changes go unseen; edits here still publish.
      }
    }
    // Set last, so a caller that sees the flag also sees the loaded snapshot.
    loaded = true
  }
}
