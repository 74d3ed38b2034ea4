package com.ixdevia.student.spike.learn.bookdata

/** Reads raw bytes by relative path. */
interface PaperFiles {
    /**
     * Paths are relative; the implementation decides what they resolve against.
     */
    fun read(relativePath: String): ByteArray
}
