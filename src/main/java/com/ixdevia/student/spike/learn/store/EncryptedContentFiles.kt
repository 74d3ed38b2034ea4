/*
 * Encrypts content files chunk by chunk, so large files can be streamed, resumed and authenticated
 * piece by piece. Writes go through ChunkWriter, which buffers plaintext into CHUNK pieces and
 * seals each one with cipher before appending it. Reads go through ChunkReader, which seeks to a
 * chunk and opens the chunks in order. header and decodedLength use the file's header and size to
 * find where a partial file stands, and sealed routes plaintext files to the plain reads or to
 * PlainContentFiles.
 */
package com.ixdevia.student.spike.learn.store

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * [ContentFiles] that keeps content encrypted at rest with AES-GCM under the data key
 * ([dataKey]) that the keystore key ([key]) wraps.
 *
 * A file is a header (magic, plaintext length, random nonce prefix) followed by chunks of
 * [CHUNK] plaintext bytes, each sealed on its own with a 16-byte tag. A chunk's nonce is the
 * prefix plus its index and the header is its associated data, so chunks cannot be moved,
 * swapped between files or cut off unseen. Downloads append whole chunks, so a partial file
 * resumes at its last whole chunk. A file without the magic is plaintext from before
 * protection: it reads as is until [protect] or [migrate] seals it.
 */
class EncryptedContentFiles(
    private val key: (create: Boolean) -> SecretKey,
    private val dataKey: (create: Boolean) -> SecretKey,
) : ContentFiles {

    override fun read(file: File): ByteArray {
        if (!sealed(file)) return file.readBytes()
        val bytes = open(file).use { it.readBytes() }
        // A partial file fails with CONTENT_TRUNCATED even when every chunk present is authentic,
        // so only complete content is returned.
        if (bytes.size.toLong() != header(file).total) throw IOException("CONTENT_TRUNCATED")
        return bytes
    }

    override fun write(file: File, bytes: ByteArray) {
        file.parentFile?.mkdirs()
        // Every write starts over with a new header carrying a fresh random nonce prefix.
        append(file, bytes.size.toLong(), 0L).use { it.write(bytes) }
    }

    override fun protect(file: File) {
        if (!file.isFile || sealed(file)) return
        // Seals into a sibling .seal file and then moves it over the original, so a failure leaves
        // the plaintext file in place; the finally removes any leftover temp file.
        val tmp = File(file.parentFile, "${file.name}.seal")
        try {
            write(tmp, file.readBytes())
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
        } finally {
            tmp.delete()
        }
    }

    override fun length(file: File): Long = if (sealed(file)) decodedLength(file) else file.length()

    override fun preparePartial(file: File, total: Long): Long {
        if (!file.exists()) return 0L
        if (!sealed(file)) return PlainContentFiles.preparePartial(file, total)
        // A partial pinned to another total cannot be continued.
        if (runCatching { header(file).total }.getOrNull() != total) {
            // An unreadable header also lands here through runCatching, so the file is deleted and
            // the download restarts from 0.
            file.delete()
            return 0L
        }
        // Resumes at the end of the last whole chunk, which is a multiple of CHUNK unless the file
        // is complete.
        return decodedLength(file)
    }

    override fun partialLength(file: File): Long = when {
        !file.exists() -> 0L
        sealed(file) -> decodedLength(file)
        else -> file.length()
    }

    override fun append(file: File, total: Long, from: Long): OutputStream {
        if (from <= 0L) return ChunkWriter(file, newHeader(total), 0L)
        if (!sealed(file)) {
            // A plaintext partial is sealed on the way: its first [from] bytes are written again.
            val prefix = file.readBytes()
            if (prefix.size < from) throw IOException("CONTENT_POSITION")
            // ChunkWriter at 0 rewrites the file from scratch, so the prefix has to be read into
            // memory first.
            return ChunkWriter(file, newHeader(total), 0L).also { it.write(prefix, 0, from.toInt()) }
        }
        val h = header(file)
        // A sealed resume must keep the same total and start on a chunk boundary that lies within
        // the whole chunks already present.
        if (h.total != total || from % CHUNK != 0L || from > decodedLength(file)) throw IOException("CONTENT_POSITION")
        return ChunkWriter(file, h, from)
    }

    override fun open(file: File, position: Long): InputStream {
        if (!sealed(file)) return PlainContentFiles.open(file, position)
        if (position < 0L || position > decodedLength(file)) throw IOException("CONTENT_POSITION")
        return ChunkReader(file, header(file), position)
    }

    override fun migrate(dir: File, include: (File) -> Boolean) {
        dir.walkTopDown()
            .filter { it.isFile && include(it) && !it.name.endsWith(".seal") }
            .forEach { protect(it) }
    }

    private class Header(val total: Long, val prefix: ByteArray) {
        val bytes: ByteArray = ByteBuffer.allocate(HEADER).put(MAGIC).putLong(total).put(prefix).array()
    }

    private fun newHeader(total: Long): Header {
        if (total < 0L) throw IOException("CONTENT_SIZE")
        // The 8-byte random prefix plus the 4-byte chunk index makes the 12-byte GCM nonce.
        return Header(total, ByteArray(8).also { SecureRandom().nextBytes(it) })
    }

    private fun sealed(file: File): Boolean {
        // Files shorter than the 24-byte header count as plaintext.
        if (!file.isFile || file.length() < HEADER) return false
        val magic = ByteArray(MAGIC.size)
        FileInputStream(file).use { DataInputStream(it).readFully(magic) }
        return magic.contentEquals(MAGIC)
    }

    private fun header(file: File): Header {
        val raw = ByteArray(HEADER)
        FileInputStream(file).use { DataInputStream(it).readFully(raw) }
        val buffer = ByteBuffer.wrap(raw, MAGIC.size, HEADER - MAGIC.size)
        val total = buffer.long
        if (total < 0L) throw IOException("CONTENT_FORMAT")
        return Header(total, ByteArray(8).also { buffer.get(it) })
    }

    /** Plaintext bytes held by the whole chunks on disk; a torn last chunk does not count. */
    private fun decodedLength(file: File): Long {
        val total = header(file).total
        val body = file.length() - HEADER
        val whole = body / SEALED_CHUNK
        val rest = body % SEALED_CHUNK
        // Example with total 150000: a complete body is 2 × 65552 + 18944 bytes, so whole = 2,
        // rest = 18944 and decoded = 131072 + 18928 = 150000. If only 1000 bytes of the third
        // chunk landed, decoded is 132056, which is not total, so the torn chunk is dropped and
        // 131072 is returned.
        val decoded = whole * CHUNK + (if (rest > TAG) rest - TAG else 0L)
        // Only the last chunk may be short, and only when it ends the file.
        return if (rest > TAG && decoded != total) whole * CHUNK else minOf(decoded, total)
    }

    private fun cipher(mode: Int, h: Header, index: Long): Cipher {
        val iv = ByteBuffer.allocate(12).put(h.prefix).putInt(index.toInt()).array()
        return Cipher.getInstance("AES/GCM/NoPadding").apply {
            // A key is requested with create = true only when encrypting, so reading never asks
            // for a new key.
            init(mode, dataKey(mode == Cipher.ENCRYPT_MODE), GCMParameterSpec(TAG * 8, iv))
            updateAAD(h.bytes)
        }
    }

    /** Seals plaintext chunk by chunk; a last chunk that does not end the file is dropped. */
    private inner class ChunkWriter(private val file: File, private val h: Header, start: Long) : OutputStream() {
        private val buffer = ByteArrayOutputStream(CHUNK.toInt())
        private var index = start / CHUNK
        private var written = start
        private val out: FileOutputStream

        init {
            file.parentFile?.mkdirs()
            if (start == 0L) {
                FileOutputStream(file).use { it.write(h.bytes) }
            } else {
                // A resume cuts the file back to the chunks before start, discarding any torn tail
                // before appending.
                RandomAccessFile(file, "rw").use { it.setLength(HEADER + index * SEALED_CHUNK) }
            }
            out = FileOutputStream(file, true)
        }

        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

        override fun write(b: ByteArray, off: Int, len: Int) {
            var at = off
            val end = off + len
            // Refuses bytes that would go past the header's total, counting what is already sealed
            // and what is buffered.
            if (written + buffer.size() + len > h.total) throw IOException("CONTENT_SIZE")
            while (at < end) {
                // Fills the buffer only up to one chunk and seals it as soon as it is full.
                val take = minOf(end - at, (CHUNK - buffer.size()).toInt())
                buffer.write(b, at, take)
                at += take
                if (buffer.size().toLong() == CHUNK) flushChunk()
            }
        }

        private fun flushChunk() {
            out.write(cipher(Cipher.ENCRYPT_MODE, h, index).doFinal(buffer.toByteArray()))
            written += buffer.size()
            index += 1
            buffer.reset()
        }

        override fun close() {
            try {
                // A short final buffer is sealed only when it completes the total; otherwise it is
                // dropped, so the file ends on a whole chunk and can resume there. sync pushes the
                // data to storage before close.
                if (buffer.size() > 0 && written + buffer.size() == h.total) flushChunk()
                out.fd.sync()
            } finally {
                out.close()
            }
        }
    }

    /** Opens chunks in order from [position]; a chunk that fails its tag fails the read. */
    private inner class ChunkReader(file: File, private val h: Header, position: Long) : InputStream() {
        private val input = FileInputStream(file)
        private var index = position / CHUNK
        /**
         * Counts the plaintext bytes still to decode, starting from the beginning of the first
         * chunk read.
         */
        private var remaining = h.total - index * CHUNK
        private var chunk = ByteArray(0)
        private var at = 0

        init {
            try {
                // Skips the header and the whole sealed chunks before the start. skip may move
                // fewer bytes than asked, hence the loop, and zero progress means the file is too
                // short.
                var skip = HEADER + index * SEALED_CHUNK
                while (skip > 0) {
                    val n = input.skip(skip)
                    if (n <= 0) throw IOException("CONTENT_POSITION")
                    skip -= n
                }
                // A position inside a chunk decrypts that chunk and starts part way through it:
                // position 70000 opens chunk 1 at offset 4464.
                if (position % CHUNK != 0L) {
                    next()
                    at = (position % CHUNK).toInt()
                }
            } catch (e: IOException) {
                // Closes the stream before rethrowing, since the caller never gets a reader to
                // close.
                input.close()
                throw e
            }
        }

        private fun next(): Boolean {
            if (remaining <= 0L) return false
            // Only the last chunk may be shorter than CHUNK, and its length follows from the
            // total.
            val plain = minOf(remaining, CHUNK).toInt()
            val sealedBytes = ByteArray(plain + TAG)
            try {
                DataInputStream(input).readFully(sealedBytes)
            } catch (_: EOFException) {
                throw IOException("CONTENT_TRUNCATED")
            }
            chunk = try {
                cipher(Cipher.DECRYPT_MODE, h, index).doFinal(sealedBytes)
            } catch (e: java.security.GeneralSecurityException) {
                throw IOException("CONTENT_TAMPERED", e)
            }
            index += 1
            remaining -= plain
            at = 0
            return true
        }

        override fun read(): Int {
            if (at >= chunk.size && !next()) return -1
            return chunk[at++].toInt() and 0xff
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (len == 0) return 0
            if (at >= chunk.size && !next()) return -1
            // Returns at most the rest of the current chunk, so one read never spans two chunks.
            val n = minOf(len, chunk.size - at)
            System.arraycopy(chunk, at, b, off, n)
            at += n
            return n
        }

        override fun close() = input.close()
    }

    private companion object {
        val MAGIC = "BLCF0001".toByteArray(Charsets.US_ASCII)
        /**
         * Magic, total and nonce prefix, 8 bytes each.
         */
        const val HEADER = 8 + 8 + 8
        const val TAG = 16
        const val CHUNK = 64L * 1024
        const val SEALED_CHUNK = CHUNK + TAG
    }
}
