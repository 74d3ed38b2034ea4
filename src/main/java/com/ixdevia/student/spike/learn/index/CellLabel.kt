package com.ixdevia.student.spike.learn.index

// ─── Grid cell labels ───────────────────────────────────
enum class CellLabel { CLOSABLE, THIN, NONE }
