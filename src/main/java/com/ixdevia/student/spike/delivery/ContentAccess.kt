package com.ixdevia.student.spike.delivery

/**
 * App-wide content-fetch hooks: extra request headers and the before/after ask
 * hooks. All are no-op by default and are installed separately.
 */
object ContentAccess {
    /** Extra headers for content requests. */
    @Volatile
    var headers: () -> Map<String, String> = { emptyMap() }

    /** Suspending hook run before an ask. */
    @Volatile
    var beforeAsk: suspend () -> Unit = {}

    /** Called after an ask with its outcome. */
    @Volatile
    var afterAsk: (String?) -> Unit = {}
}
