package com.ixdevia.student.spike.learn.config

/** เป้าหมายผู้ใช้ */
data class Goal(
    val goalId: String,
    val label: String,
    val shortLabel: String,
    val legacyCodes: List<String>,
    val examIds: List<String>,
    val familyIds: List<String>,
    val defaultRulesId: String,   // rulesId ของ rule version เริ่มต้น
    val defaultFormat: String,
)
