package com.ixdevia.student.spike.ui

/** A student's confidence in an answer: sure, or guessing. */
enum class ConfidenceChoice { Sure, Guess }
