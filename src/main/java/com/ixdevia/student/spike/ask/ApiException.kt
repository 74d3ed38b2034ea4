package com.ixdevia.student.spike.ask

/**
 * Failures of a Student API call, one subclass per kind of failure.
 */
sealed class ApiException(message: String) : Exception(message) {
    /** No Student API is configured. */
    class Disabled : ApiException("no Student API configured")

    /** The Student API could not be reached. */
    class Offline : ApiException("Student API unreachable")

    /** The Student API did not reply in time. */
    class TimedOut : ApiException("Student API reply timed out")

    /** An error reply from the Student API: its [status], the error [code]
     *  and [retryable] flag it carried, if any, and whether the attempt was
     *  reported as [logged]. */
    class Http(
        val status: Int,
        val code: String?,
        val retryable: Boolean? = null,
        val logged: Boolean = false,
    ) : ApiException("Student API replied $status ${code ?: ""}")

    /** A reply the client could not accept. */
    class Invalid : ApiException("Student API reply rejected")
}
