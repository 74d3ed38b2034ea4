package com.ixdevia.student.spike.app

import android.content.Context
import android.content.SharedPreferences
import com.ixdevia.student.spike.ask.AskEvents
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The heat reading assist's persisted state: the heat cue toggle (one global
 * app setting, default off) plus a per-chapter key-seen counter. Both ride
 * SharedPreferences. Every read is guarded defensively: a corrupt or
 * unreadable prefs file reads as "off"/"none".
 *
 * [state] carries the toggle state and is updated directly by [set]. [get]
 * reads it on demand. A registered
 * [SharedPreferences.OnSharedPreferenceChangeListener] re-asserts [state] when
 * the pref is changed elsewhere.
 */
object ReaderHeat {
    const val KEY = "heatCue"
    private const val SEEN = "heatKeySeen:"

    /** Current heat cue setting; off by default. */
    private val state = MutableStateFlow(false)
    val flow: StateFlow<Boolean> = state.asStateFlow()

    /** On-demand read of the pref, loading + listening on first use. */
    fun get(context: Context): Boolean {
        // This is an unlocked fast path; ensureLoaded rechecks the flag under the lock.
        if (!loaded) ensureLoaded(context)
        return state.value
    }

    /** Cue update: sets [flow], then persists the pref and reports the change. */
    fun set(context: Context, on: Boolean) {
        if (!loaded) ensureLoaded(context)
        // An unchanged value returns early, with no pref write and no reported event.
        if (state.value == on) return
        state.value = on
        // The flow changes before persisting. If the write fails, the flow holds the new value
        // while the pref keeps the old one.
        runCatching { prefs(context).edit().putBoolean(KEY, on).apply() }
        // Report the transition; off transitions are reported too.
        runCatching {
            AskEvents.attach(context)
            AskEvents.cue(on)
        }
    }

    /** How many times the key has been seen for [bookChapterId]. */
    fun keySeen(context: Context, bookChapterId: String): Int = runCatching {
        prefs(context).getInt(SEEN + bookChapterId, 0)
    }.getOrDefault(0)

    /** Bumps the key-seen counter for [bookChapterId] (clamped at 99). */
    fun markKeySeen(context: Context, bookChapterId: String) {
        runCatching {
            val p = prefs(context)
            // Once the counter reaches 99 it stays at 99.
            val next = (p.getInt(SEEN + bookChapterId, 0) + 1).coerceAtMost(99)
            p.edit().putInt(SEEN + bookChapterId, next).apply()
        }
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("book-reader", Context.MODE_PRIVATE)

    /**
     * One-time, idempotent load: seed [state] from the pref and register a
     * listener that re-asserts [state] when the pref is changed elsewhere.
     * Writes through this object set [state] directly. Both steps are
     * best-effort — an inaccessible prefs file leaves [state] off and
     * registers nothing.
     */
    private var listener: SharedPreferences.OnSharedPreferenceChangeListener? = null
    /**
     * Volatile so the unlocked checks in get and set see the flag written under the lock.
     */
    @Volatile private var loaded = false

    @Synchronized
    private fun ensureLoaded(context: Context) {
        if (loaded) return
        val p: SharedPreferences? = runCatching { prefs(context) }.getOrNull()
        // Missing prefs or a failed read both seed false.
        state.value = runCatching { p?.getBoolean(KEY, false) }.getOrNull() ?: false
        if (p != null) {
            val l = SharedPreferences.OnSharedPreferenceChangeListener { sp, key ->
                if (key == KEY) {
                    // Only the toggle key updates state; other keys, such as the seen counters,
                    // are ignored.
                    state.value = runCatching { sp.getBoolean(KEY, false) }.getOrDefault(false)
                }
            }
            // Held in a field so the registered listener stays reachable.
            listener = l
            runCatching { p.registerOnSharedPreferenceChangeListener(l) }
        }
        // The flag is set last, so a caller that sees it true finds state already seeded.
        loaded = true
    }
}
