package com.ixdevia.student.spike.resources

import java.io.IOException

/** HTTP status as a typed IOException. */
class MediaHttpException(val status: Int) : IOException("media HTTP $status")
