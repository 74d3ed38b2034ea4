/*
 * Suspend action that runs CommerceGraph.export on the Uri and writes a status into noteState: the
 * success text if export returns, the retry text if it throws any Throwable, which is not
 * rethrown.
 */
package com.ixdevia.student.spike.commerce

import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ExportNoteAction(
    private val uri: Uri,
    private val noteState: MutableState<String>
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope): Unit {
        noteState.value =
            try {
                CommerceGraph.export(uri)
                "প্যাক সেভ হয়েছে।"
            } catch (error: Throwable) {
                "সেভ হয়নি। আবার চেষ্টা করো।"
            }
    }
}
