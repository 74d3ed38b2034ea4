package com.ixdevia.student.spike.resources

/**
 * end-res 文档：一个标签和若干行。
 */
data class EndResDoc(
    val label: String,
    val rows: List<ResFace>,
)
