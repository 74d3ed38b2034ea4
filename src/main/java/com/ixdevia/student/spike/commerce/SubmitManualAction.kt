/*
 * Suspend action that sends the transaction text and last four digits to
 * CommerceGraph.submitManual, then reads the shared graph state to decide whether the claim editor
 * closes.
 */
package com.ixdevia.student.spike.commerce

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class SubmitManualAction(
    private val transactionState: MutableState<String>,
    private val last4State: MutableState<String>,
    private val editClaimState: MutableState<Boolean>
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope): Unit {
        // The error check below runs only after this call returns.
        CommerceGraph.submitManual(transactionState.value, last4State.value)
        // Close the claim editor only when the submission left no error behind.
        if (CommerceGraph.state.value.error == null) editClaimState.value = false
    }
}
