package com.ixdevia.student.spike.exam

/** A result note with its tone. */
data class ResultNote(val text: String, val tone: NoteTone)
