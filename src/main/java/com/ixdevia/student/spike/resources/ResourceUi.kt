package com.ixdevia.student.spike.resources

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * UI-local coordination state for resources: the open sheet, the shown ids,
 * the back pill, the toast and the reader bridge.
 */
object ResourceUi {
    /** Ids already shown; a gate whose occurrence id is in here no longer locks. */
    val shown = MutableStateFlow(emptySet<String>())

    /** Transient "back in your reading" pill state. */
    val pill = MutableStateFlow<BackPill?>(null)

    /** In-app toast text; null = hidden. */
    val toast = MutableStateFlow<String?>(null)

    /** Host veto consulted before every open; false cancels the open.
     *  Default = everyone may open. */
    @Volatile
    var beforeOpen: (Res) -> Boolean = { true }

    /** The open reader bridge. */
    @Volatile
    var reader: ReaderHooks? = null
        private set

    /** Registers the open reader's bridge. */
    fun setReader(hooks: ReaderHooks) {
        reader = hooks
    }

    /** Drops [hooks], unless another reader has registered since. */
    fun clearReader(hooks: ReaderHooks) {
        if (reader === hooks) reader = null
    }

    private val sheetState = MutableStateFlow<ResSheet?>(null)
    val sheet: StateFlow<ResSheet?> = sheetState.asStateFlow()

    fun show(s: ResSheet) {
        // This replaces any sheet already open, so at most one sheet is shown at a time.
        sheetState.value = s
    }

    fun close() {
        sheetState.value = null
    }

    fun say(text: String) {
        toast.value = text
    }

    /** Open a resource through the [beforeOpen] veto:
     *  unlocked → [ResourceEvents.open] then the player sheet; locked →
     *  [ResourceEvents.gate] then the gate sheet. A veto is silent —
     *  no event, no sheet. */
    fun open(
        paperId: String,
        view: ResView,
        from: String,
        locked: Boolean,
        startAt: Int? = null,
    ) {
        // The veto runs before anything else, so a refused open records no event and leaves the
        // current sheet as it is.
        if (!beforeOpen(view.res)) return
        if (locked) {
            // The event is recorded before the sheet is published, so observers of the sheet see
            // it only after the event.
            ResourceEvents.gate(view.res, from)
            show(ResSheet.Gate(paperId, view.id, from))
        } else {
            ResourceEvents.open(view.res, from)
            show(ResSheet.Player(paperId, view.id, from, startAt))
        }
    }

    /** A resource is locked while any of its spots has a gate whose
     *  occurrence id has not been shown yet. */
    fun locked(v: ResView, shownIds: Set<String>): Boolean =
        v.spots.any {
            val gate = it.gate
            // A spot without a gate never locks, so an empty spot list yields unlocked.
            gate != null && gate.occurrenceId !in shownIds
        }

    /** Test-only: wipe the shared singleton flows. */
    fun resetForTest() {
        // The reader bridge is cleared too, so a test starts with no reader attached.
        sheetState.value = null
        pill.value = null
        toast.value = null
        shown.value = emptySet()
        reader = null
    }
}
