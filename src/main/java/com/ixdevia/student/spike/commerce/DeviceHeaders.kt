/*
 * Returns the request headers under the graph mutex, first posting the device identity to /install
 * when not yet registered.
 */
package com.ixdevia.student.spike.commerce

import java.io.IOException
import kotlinx.coroutines.sync.withLock

internal suspend fun deviceHeaders(): Map<String, String> = CommerceGraph.mutex.withLock {
    val device = CommerceGraph.identity ?: throw IOException("COMMERCE_UNAVAILABLE")
    if (!CommerceGraph.registered) {
        CommerceGraph.api("/install", "POST", device)
        // The flag is set only after the POST returns, so a failed install is tried again on the
        // next call.
        CommerceGraph.registered = true
    }
    CommerceGraph.requestHeaders
}
