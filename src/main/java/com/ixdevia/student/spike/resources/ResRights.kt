package com.ixdevia.student.spike.resources

/**
 * สิทธิ์การใช้งานของ resource: ที่มาของสิทธิ์ เครดิต และการเล่นแบบ stream/offline
 */
data class ResRights(
    val rightsId: String,
    val basis: String,
    val creditBn: String?,
    val creditEn: String?,
    val stream: Boolean,
    val offline: Boolean,
    val validUntil: String?,
)
