/*
 * Submits a manual payment claim for the active order and then refreshes; it does nothing when
 * there is no active order.
 */
package com.ixdevia.student.spike.commerce

import org.json.JSONObject

internal suspend fun CommerceGraph.submitManualClaim(transaction: String, last4: String) {
    val order = activeOrder.value ?: return
    flow.value = flow.value.copy(busy = true, error = null)
    try {
        activeOrder.value = api(
            "/orders/${order.getString("id")}/claim",
            "POST",
            JSONObject().put("transactionId", transaction).put("payerLast4", last4),
        )
        // The claim response replaces activeOrder before the refresh, so a failed refresh still
        // keeps it.
        refreshNow()
    } catch (error: CommerceGraph.CommerceError) {
        flow.value = flow.value.copy(error = CommerceCopy.error(error.code))
    } catch (_: Exception) {
        flow.value = flow.value.copy(error = "\u09aa\u09cd\u09b2\u09cd\u09af\u09be\u09a8\u09c7\u09b0 \u09a4\u09a5\u09cd\u09af \u0986\u09a8\u09be \u09af\u09be\u09df\u09a8\u09bf\u0964 \u0986\u09ac\u09be\u09b0 \u099a\u09c7\u09b7\u09cd\u099f\u09be \u0995\u09b0\u09cb\u0964")
    } finally {
        flow.value = flow.value.copy(busy = false)
    }
}
