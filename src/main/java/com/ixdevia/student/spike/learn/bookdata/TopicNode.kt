package com.ixdevia.student.spike.learn.bookdata

/** A topic node. */
data class TopicNode(
    val topicId: String,
    val level: TopicLevel,
    val parentId: String?,
    val order: Int,
    val titleBn: String,
    val titleEn: String?,
    val active: Boolean,
    val replacedBy: List<String>,
    val aliasKeys: List<String>,
)
