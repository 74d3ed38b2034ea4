package com.ixdevia.student.spike.bank

/** Per-source recognition status. */
enum class SourceStatus { Parsed, Partial, Unverified }
