package com.ixdevia.student.spike.resources

/** 锚点 fingerprint。 */
data class Fingerprint(val first: String, val last: String, val count: Int, val before: String?, val after: String?)
