package com.ixdevia.student.spike.learn.bookdata

/** A pinned product version together with its SHA-256 digest. */
data class ProductPin(val product: String, val version: String, val sha256: String)
