package com.ixdevia.student.spike.resources

/* ── video ── */
data class VideoFile(val q: String, val height: Int, val sha256: String, val bytes: Long, val offline: Boolean)
