package com.ixdevia.student.spike.learn.index

/** An item to teach: [part] carries the sub-part; [questions] the related question keys. */
data class Teach(val itemId: String, val part: String?, val questions: List<QKey>)
