package com.ixdevia.student.spike.learn.config

import java.math.BigDecimal

/**
 * กติการายรูปแบบข้อสอบ
 */
data class FormatRule(
    val format: String,
    val questionCount: Int?,
    val perWrong: BigDecimal,
    val marksPerQuestion: BigDecimal,
    val secondsPerQuestion: Int?,
    val totalMinutes: Int?,
    val minutesPerProblem: Int?,
    val cqPartMarks: Map<String, Int>?,  // แจกแต้ม CQ รายข้อย่อย
    val marksPerStep: BigDecimal? = null, // คะแนนต่อ “ขั้น”
    val optionsCount: Int? = null,        // จำนวนตัวเลือก
)
