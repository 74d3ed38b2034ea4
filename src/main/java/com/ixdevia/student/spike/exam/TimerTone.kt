package com.ixdevia.student.spike.exam

/** Tone of the exam timer. */
enum class TimerTone { Calm, Low, Critical }
