/*
 * Keeps the current book text size in a StateFlow, backed by SharedPreferences. The first get or
 * set loads the saved value and registers a change listener. After that, set and outside writes
 * both update the flow.
 */
package com.ixdevia.student.spike.app

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Owner of the saved book text size. */
object BookTextSizes {
    const val PREFS = "book-reader"
    const val KEY = "textSize"

    private val state = MutableStateFlow(BookTextSize.DEFAULT)

    val flow: StateFlow<BookTextSize> = state.asStateFlow()
    /**
     * Read without a lock so that later calls skip load; load sets it last, under its lock.
     */
    @Volatile private var loaded = false
    /**
     * Held in a field because SharedPreferences keeps its listeners only weakly.
     */
    private var listener: SharedPreferences.OnSharedPreferenceChangeListener? = null

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun get(context: Context): BookTextSize { if (!loaded) load(context); return state.value }

    /**
     * Updates the flow before writing, so a failed write still changes the size in memory.
     */
    fun set(context: Context, size: BookTextSize) {
        if (!loaded) load(context)
        state.value = size
        runCatching { prefs(context).edit().putString(KEY, size.code).apply() }
    }

    /**
     * Checks again under the lock so that two first callers load only once.
     */
    @Synchronized
    private fun load(context: Context) {
        if (loaded) return
        // If the preferences cannot be opened, the size stays at the default, no listener is
        // added, and loaded still becomes true, so nothing retries.
        val preferences = runCatching { prefs(context) }.getOrNull()
        state.value = BookTextSize.of(runCatching { preferences?.getString(KEY, null) }.getOrNull())
        if (preferences != null) {
            // Keeps the flow in step when the size changes elsewhere.
            listener = SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
                if (key == KEY) state.value =
                    BookTextSize.of(runCatching { prefs.getString(KEY, null) }.getOrNull())
            }.also { runCatching { preferences.registerOnSharedPreferenceChangeListener(it) } }
        }
        loaded = true
    }
}
