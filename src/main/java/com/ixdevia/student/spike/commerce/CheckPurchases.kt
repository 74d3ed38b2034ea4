/*
 * Collects the account's unfinished orders into a stored "pending" set, fetches each pending
 * order, updates the active order if it matches, and drops orders now paid, failed or cancelled.
 * The set is saved only when every fetch succeeds. Any exception skips the save and sets a fixed
 * error message on the flow instead.
 */
package com.ixdevia.student.spike.commerce

import org.json.JSONObject

internal suspend fun checkPurchases() {
    try {
        CommerceGraph.beforeAsk()
        val pending = CommerceGraph.read("pending") ?: JSONObject()
        val account = CommerceGraph.state.value.account
        for (order in CommerceGraph.objects(account?.optJSONArray("orders")).filter { it.optString("state") !in setOf("paid", "failed", "cancelled") }) {
            pending.put(order.getString("id"), true)
        }
        // The keys are copied to a list first, so that pending.remove below doesn't change the
        // object while its keys are being iterated.
        for (orderId in pending.keys().asSequence().toList()) {
            val data = CommerceGraph.api("/orders/$orderId")
            val order = data.getJSONObject("order")
            if (CommerceGraph.activeOrder.value?.optString("id") == orderId) CommerceGraph.activeOrder.value = order
            // Orders in other states stay in the set and are fetched again on the next check.
            if (order.optString("state") in setOf("paid", "failed", "cancelled")) pending.remove(orderId)
        }
        CommerceGraph.save("pending", pending)
        CommerceGraph.refreshNow()
    } catch (_: Exception) {
        CommerceGraph.flow.value = CommerceGraph.flow.value.copy(error = "\u09aa\u09c7\u09ae\u09c7\u09a8\u09cd\u099f \u09af\u09be\u099a\u09be\u0987 \u09b8\u09ae\u09cd\u09aa\u09c2\u09b0\u09cd\u09a3 \u09b9\u09df\u09a8\u09bf\u0964 \u0986\u09ac\u09be\u09b0 \u099f\u09be\u0995\u09be \u09a6\u09c7\u0993\u09df\u09be\u09b0 \u0986\u0997\u09c7 \u0985\u09ac\u09b8\u09cd\u09a5\u09be \u09a6\u09c7\u0996\u09c7 \u09a8\u09be\u0993\u0964")
    }
}
