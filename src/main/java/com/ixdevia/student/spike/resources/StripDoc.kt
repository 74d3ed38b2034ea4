package com.ixdevia.student.spike.resources

/* ── topic strip. `sub` is optional small print; `aria` is the accessible name. ── */
data class StripDoc(val topicId: String, val text: String, val sub: String?, val blockKey: String, val after: Boolean, val aria: String)
