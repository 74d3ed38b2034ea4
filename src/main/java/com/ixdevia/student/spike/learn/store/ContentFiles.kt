/*
 * Declares the content-file operations the store relies on: whole-file reads and writes,
 * protection, length checks, partial files appended from an offset, positioned reads, and
 * migrating a directory.
 */
package com.ixdevia.student.spike.learn.store

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * Seam over the content-file mechanics.
 */
interface ContentFiles {
    fun read(file: File): ByteArray

    fun write(file: File, bytes: ByteArray)

    fun protect(file: File)

    fun length(file: File): Long

    @Throws(IOException::class)
    fun preparePartial(file: File, total: Long): Long

    @Throws(IOException::class)
    fun partialLength(file: File): Long

    @Throws(IOException::class)
    fun append(file: File, total: Long, from: Long): OutputStream

    /**
     * A position of 0 opens the stream at the start of the file.
     */
    @Throws(IOException::class)
    fun open(file: File, position: Long = 0L): InputStream

    /**
     * The default include predicate accepts every file, so nothing is filtered out.
     */
    fun migrate(dir: File, include: (File) -> Boolean = { true })
}
