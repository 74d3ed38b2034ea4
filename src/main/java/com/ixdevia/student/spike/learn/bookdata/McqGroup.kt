package com.ixdevia.student.spike.learn.bookdata

/** MCQ schema-key 群。 */
data class McqGroup(
    val groupId: String,
    val canonicalGroupId: String,
    val stimulus: List<LineRef>,
    val occurrenceIds: List<String>,
)
