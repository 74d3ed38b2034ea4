package com.ixdevia.student.spike.exam

/** How a reviewed answer is shown. */
enum class ReviewLook { RIGHT, PARTIAL, SKIPPED, MISS }
