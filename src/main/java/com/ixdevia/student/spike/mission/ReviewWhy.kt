package com.ixdevia.student.spike.mission

/**
 * Why a topic is due for review.
 */
enum class ReviewWhy { Earned, Recheck, Fix }
