package com.ixdevia.student.spike.delivery

import java.io.IOException

/**
 * A classified content-fetch failure. [retryable] tells whether the caller may
 * retry; [status] carries the HTTP status when there was one.
 */
class ContentHttpException(
    val retryable: Boolean,
    val status: Int? = null,
) : IOException(
    if (retryable) "Content service unreachable" else "Content service response rejected (${status ?: "body"})"
)
