/*
 * Holds a titled group keyed by pattern and topic, with a count.
 */
package com.ixdevia.student.spike.learn.engine

data class FixGroup(val patternId: String, val topicId: String, val title: String, val count: Int)
