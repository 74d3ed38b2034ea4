/*
 * Refreshes commerce state while holding the mutex. It registers the install once, then fetches
 * the root and account documents and hands the policy and both readiness flags to accept.
 */
package com.ixdevia.student.spike.commerce

import java.io.IOException
import kotlinx.coroutines.sync.withLock

internal suspend fun CommerceGraph.refreshNowLocked() = mutex.withLock {
    val body = identity ?: throw IOException("COMMERCE_UNAVAILABLE")
    if (!registered) {
        api("/install", "POST", body)
        // The flag is set only after the POST succeeds, so a failed install is retried on the next
        // call.
        registered = true
    }
    val next = api("")
    val account = api("/account")
    val policy = next.getJSONObject("policy")
    accept(policy, account, next.optBoolean("checkoutReady"), next.optBoolean("packReady"))
}
