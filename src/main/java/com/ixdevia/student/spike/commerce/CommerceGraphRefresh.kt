/*
 * Runs refreshNow. On any failure it clears busy and shows a fixed error message, so the exception
 * never reaches the caller.
 */
package com.ixdevia.student.spike.commerce

internal suspend fun CommerceGraph.refreshWithFallback() {
    runCatching { refreshNow() }.onFailure {
        flow.value = flow.value.copy(
            busy = false,
            error = "\u09aa\u09cd\u09b2\u09cd\u09af\u09be\u09a8\u09c7\u09b0 \u09a4\u09a5\u09cd\u09af \u0986\u09a8\u09be \u09af\u09be\u09df\u09a8\u09bf\u0964 \u0986\u09ac\u09be\u09b0 \u099a\u09c7\u09b7\u09cd\u099f\u09be \u0995\u09b0\u09cb\u0964",
        )
    }
}
