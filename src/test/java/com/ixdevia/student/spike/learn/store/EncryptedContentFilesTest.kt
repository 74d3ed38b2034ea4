/*
 * Tests EncryptedContentFiles, which seals content files at rest with an AES key supplied by the
 * two lambdas. The tests cover a whole-file write and read, reads from an offset, resuming a
 * download written in chunks, sealing plaintext files in place by migration, and a single changed
 * byte failing the read with CONTENT_TAMPERED.
 */
package com.ixdevia.student.spike.learn.store

import java.io.File
import java.io.IOException
import java.nio.file.Files
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class EncryptedContentFilesTest {
    /**
     * A fixed 256-bit AES key, handed to both key suppliers.
     */
    private val key = SecretKeySpec(ByteArray(32) { it.toByte() }, "AES")
    private val files = EncryptedContentFiles({ key }, { key })
    /**
     * A new temporary directory for each test instance.
     */
    private val dir: File = Files.createTempDirectory("ecf").toFile()
    /**
     * 150,000 bytes: more than two chunks, as the resume test shows.
     */
    private val body = ByteArray(150_000) { (it % 251).toByte() }

    @Test
    fun sealsAtRestAndReadsBackFromAnyPosition() {
        val f = File(dir, "a.json")
        files.write(f, body)
        // ISO-8859-1 maps each byte to one char, so a plain substring search shows whether the
        // first 64 plaintext bytes appear in the file.
        assertFalse(String(f.readBytes(), Charsets.ISO_8859_1).contains(String(body.copyOf(64), Charsets.ISO_8859_1)))
        assertArrayEquals(body, files.read(f))
        // length reports the plaintext size, not the larger sealed file size.
        assertEquals(body.size.toLong(), files.length(f))
        // Reading starts at 70,000, partway into the stored data.
        assertArrayEquals(body.copyOfRange(70_000, body.size), files.open(f, 70_000).use { it.readBytes() })
    }

    @Test
    fun aCutDownloadResumesAtItsLastWholeChunk() {
        val part = File(dir, "m.part")
        // The stream breaks off mid-way: only whole chunks are kept.
        files.append(part, body.size.toLong(), 0).use { it.write(body, 0, 100_000) }
        val from = files.preparePartial(part, body.size.toLong())
        // 65,536 is the last whole-chunk boundary below the 100,000 bytes written; the partial
        // tail is dropped.
        assertEquals(65_536L, from)
        files.append(part, body.size.toLong(), from).use { it.write(body, from.toInt(), body.size - from.toInt()) }
        assertArrayEquals(body, files.read(part))
        // A partial pinned to another total starts over.
        assertEquals(0L, files.preparePartial(part, 10L))
        assertFalse(part.exists())
    }

    @Test
    fun plaintextIsSealedByMigrationAndTamperingFailsTheRead() {
        val f = File(dir, "old.json")
        f.writeBytes(body)
        files.migrate(dir)
        // The file is now longer than the plaintext, so it has been rewritten sealed.
        assertTrue(f.length() > body.size)
        assertArrayEquals(body, files.read(f))
        val raw = f.readBytes()
        // Changes one byte 100 from the end, which read must detect.
        raw[raw.size - 100] = (raw[raw.size - 100] + 1).toByte()
        f.writeBytes(raw)
        try {
            files.read(f)
            throw AssertionError("a changed byte must fail the read")
        } catch (e: IOException) {
            assertEquals("CONTENT_TAMPERED", e.message)
        }
    }
}
