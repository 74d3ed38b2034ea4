package com.ixdevia.student.spike.learn.config

/**
 * One scope's syllabus status map ([entries]) over [defaultStatus] for an exam and year. [mapId] and [mapVersion]
 * may be `null`.
 */
data class SyllabusScope(
    val scopeId: String,
    val examId: String,
    val examYear: Int,
    val defaultStatus: String,
    val entries: Map<String, String>,
    val mapId: String? = null,
    val mapVersion: Int? = null,
)
