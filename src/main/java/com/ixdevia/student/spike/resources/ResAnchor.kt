/*
 * Places a resource at a topic, optionally a subtopic, line range and gate.
 */
package com.ixdevia.student.spike.resources

data class ResAnchor(
    val anchorId: String,
    val topicId: String,
    val subtopicId: String?,
    val lines: LineAnchor?,
    val position: ResPosition,
    val alsoAtTopic: Boolean,
    val gate: ResGate?,
)
