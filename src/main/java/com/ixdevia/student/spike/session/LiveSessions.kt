/*
 * Keeps one entry per session slot in a ConcurrentHashMap. Putting to a slot again replaces its
 * entry, and clear removes it.
 */
package com.ixdevia.student.spike.session

import com.ixdevia.student.spike.learn.engine.ItemHeader
import com.ixdevia.student.spike.learn.engine.SessionProgress
import com.ixdevia.student.spike.learn.engine.SessionSlot
import com.ixdevia.student.spike.learn.engine.SessionState
import com.ixdevia.student.spike.learn.engine.SessionView

import java.util.concurrent.ConcurrentHashMap

/**
 * Holds live sessions, keyed by slot, for the process lifetime so a screen can be
 * rebuilt from them.
 */
object LiveSessions {
    /**
     * The empty flag defaults to false. Progress and header may be null.
     */
    class Entry(
        val requestJson: String,
        val state: SessionState,
        val view: SessionView,
        val progress: SessionProgress?,
        val header: ItemHeader?,
        val empty: Boolean = false,
    )

    private val map = ConcurrentHashMap<SessionSlot, Entry>()

    /**
     * Returns null when the slot has no entry or has been cleared.
     */
    fun get(slot: SessionSlot): Entry? = map[slot]

    fun put(slot: SessionSlot, e: Entry) {
        map[slot] = e
    }

    fun clear(slot: SessionSlot) {
        map.remove(slot)
    }
}
