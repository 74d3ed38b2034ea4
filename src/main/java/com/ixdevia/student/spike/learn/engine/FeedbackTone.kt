/*
 * Five fixed tones; a when over them needs every case or else.
 */
package com.ixdevia.student.spike.learn.engine

enum class FeedbackTone { Right, Guess, Wrong, Hyper, Neutral }
