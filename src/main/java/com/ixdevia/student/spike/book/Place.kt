/*
 * Holds a topic id and a chapter id, either of which may be null.
 */
package com.ixdevia.student.spike.book

data class Place(val topicId: String?, val chapterId: String?)
