package com.ixdevia.student.spike.learn.index

/** Pool roles. QUESTION = printed question; EXAMPLE = worked example. */
enum class PoolRole { QUESTION, EXAMPLE }
