package com.ixdevia.student.spike.learn.config

/**
 * One schema violation - the [path] into the body and the failing schema [keyword].
 */
data class SchemaError(val path: String, val keyword: String)
