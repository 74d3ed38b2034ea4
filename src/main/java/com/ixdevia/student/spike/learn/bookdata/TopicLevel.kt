package com.ixdevia.student.spike.learn.bookdata

/** The level of a topic-map node. */
enum class TopicLevel { CHAPTER, TOPIC, SUBTOPIC }
