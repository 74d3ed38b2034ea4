package com.ixdevia.student.spike.learn.store

/** A report; [target] holds the report target as JSON. */
data class Report(
    val reportId: String,
    val createdAt: Long,
    val appVersion: String,
    val releaseId: String,
    val indexId: String?,
    val kind: String,
    val target: ReportTarget,
    val surface: String,
    val note: String?,
    val state: String,
)
