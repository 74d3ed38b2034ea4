/*
 * Bundles a course topic with its optional status, loaded paper and course paper. It derives the
 * topic id, index board and flags from the topic itself.
 */
package com.ixdevia.student.spike.mission

import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.course.CoursePaper
import com.ixdevia.student.spike.learn.course.CourseTopic
import com.ixdevia.student.spike.learn.engine.TopicStatus
import com.ixdevia.student.spike.learn.index.IndexBoard

data class BookTopicRef(
    val topic: CourseTopic,
    val status: TopicStatus?,
    val paper: LoadedPaper?,
    val coursePaper: CoursePaper?,
) {
    val topicId: String get() = topic.topicId
    /**
     * Null when no paper is loaded; otherwise whatever the paper's index returns for this topic's
     * id.
     */
    val indexBoard: IndexBoard? get() = paper?.index?.board(topic.topicId)
    val noLoop: Boolean get() = !topic.loop
    /**
     * True as soon as one cell is unreviewed; false for a topic with no cells.
     */
    val unreviewed: Boolean get() = topic.cells.any { it.unreviewed }
}
