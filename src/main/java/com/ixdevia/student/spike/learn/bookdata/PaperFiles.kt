package com.ixdevia.student.spike.learn.bookdata

/** Reads raw bytes by relative path. */
fun interface PaperFiles {
    /**
     * Paths are relative; the implementation decides what they resolve against. Null when the
     * file is absent.
     */
    fun read(relativePath: String): ByteArray?
}
