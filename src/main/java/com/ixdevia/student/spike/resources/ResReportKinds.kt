/*
 * Lists the report reason codes offered for video and animation resources.
 */
package com.ixdevia.student.spike.resources

// ประเภทการรายงานปัญหาที่อนุญาต แยกตามชนิด resource
object ResReportKinds {
    val VIDEO = listOf("play", "wrong", "mismatch", "captions", "other")
    val ANIM = listOf("picture", "caption", "slider", "other")
}
