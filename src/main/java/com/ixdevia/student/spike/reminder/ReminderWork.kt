package com.ixdevia.student.spike.reminder

import android.content.BroadcastReceiver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Shared `goAsync()` plumbing for the reminder receivers: launch the
 * suspend body on the IO dispatcher, then `finish()` on EVERY exit path
 * (success, exception, timeout) so the broadcast slot is always released.
 */
internal object ReminderWork {
    /** The receiver's work gets a bounded budget. */
    const val TIMEOUT_MS = 8_000L

    /** Own scope, own lifecycle, independent of any app-wide scope. */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun run(receiver: BroadcastReceiver, block: suspend () -> Unit) {
        val pending = receiver.goAsync()
        scope.launch {
            try {
                // Exceptions from block are caught and not rethrown; after 8 s the block is
                // cancelled and its result dropped.
                withTimeoutOrNull(TIMEOUT_MS) { runCatching { block() } }
            } finally {
                // Runs in finally so the broadcast is finished even on cancellation.
                pending?.finish()
            }
        }
    }
}
