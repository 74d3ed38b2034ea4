/*
 * Suspend action that calls CommerceGraph.buy with the product and the consent flag as read when
 * invoked, returning its string.
 */
package com.ixdevia.student.spike.commerce

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class BuyUrlAction(
    private val product: String,
    private val consentState: MutableState<Boolean>
) : suspend CoroutineScope.() -> String {
    override suspend fun invoke(scope: CoroutineScope): String = CommerceGraph.buy(product, consentState.value)
}
