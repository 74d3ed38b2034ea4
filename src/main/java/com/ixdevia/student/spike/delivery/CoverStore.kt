/*
 * Keeps book covers as files named by their SHA-256 and reads them back as bitmaps. download
 * fetches only unknown hashes and checks the size cap, the hash and the image type before it
 * writes a temp file and renames it to the hash plus extension. bitmap reads the file CoverRules
 * names, verifies it, checks its dimensions and decodes with a sample size. Both call prepare
 * first, which migrates older covers once per instance.
 */
package com.ixdevia.student.spike.delivery

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.ixdevia.student.spike.learn.bookdata.CanonJson
import com.ixdevia.student.spike.learn.store.ContentFiles
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Book covers kept on the device as `<sha256>.<ext>` ([CoverRules.fileName]), pinned by their
 * hash and kept through the content [files].
 */
class CoverStore(private val dir: File, private val files: ContentFiles) {
    @Volatile private var prepared = false

    /** Moves covers kept before protection onto [files], once. */
    @Synchronized
    fun prepare() {
        if (prepared) return
        // Only hash-named covers and leftover temp files are migrated.
        files.migrate(dir) { NAME.matches(it.name) }
        prepared = true
    }

    /** Whether a cover with this hash is kept. */
    fun exists(sha256: String): Boolean = find(sha256) != null

    /**
     * Fetches a cover by hash and keeps it when its bytes hash to [sha256], fit the cover size
     * cap and are one of the admitted image types. True when a new cover was kept.
     */
    suspend fun download(sha256: String, fetch: suspend (sha256: String) -> ByteArray): Boolean {
        // A cover that is already kept returns false without fetching.
        if (exists(sha256)) return false
        val bytes = fetch(sha256)
        // Oversize or mismatched bytes are dropped: the call returns false and nothing is written.
        if (bytes.size > ContentHttp.COVER_MAX || CanonJson.sha256Hex(bytes) != sha256) return false
        val ext = extOf(bytes) ?: return false
        withContext(Dispatchers.IO) {
            prepare()
            dir.mkdirs()
            // Writing under a temp name, then renaming, keeps a partly written file from matching
            // any name that find looks for.
            val tmp = File(dir, "$sha256.tmp")
            files.write(tmp, bytes)
            if (!tmp.renameTo(File(dir, "$sha256.$ext"))) tmp.delete()
        }
        return true
    }

    /** The cover decoded near [widthPx] wide, or null when it is absent, unpinned or undecodable. */
    suspend fun bitmap(cover: CoverRef, widthPx: Int): Bitmap? = withContext(Dispatchers.IO) {
        prepare()
        val file = File(dir, CoverRules.fileName(cover))
        val bytes = if (file.isFile) runCatching { files.read(file) }.getOrNull() else null
        if (bytes == null || !CoverRules.verify(cover, bytes)) return@withContext null
        // This first decode reads only the dimensions, so an oversized image is refused before any
        // pixels are allocated.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (!CoverRules.boundsOk(bounds.outWidth, bounds.outHeight)) return@withContext null
        val options = BitmapFactory.Options().apply {
            // The sample size shrinks the decode toward the width bucket chosen for widthPx.
            inSampleSize = CoverRules.sampleSize(bounds.outWidth, bounds.outHeight, CoverRules.bucket(widthPx))
        }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    }

    /**
     * Tries webp, then jpg, then png.
     */
    private fun find(sha256: String): File? =
        listOf("webp", "jpg", "png").map { File(dir, "$sha256.$it") }.firstOrNull { it.isFile }

    companion object {
        private val NAME = Regex("[0-9a-f]{64}\\.(webp|jpg|png|tmp)")
        @Volatile private var store: CoverStore? = null

        /**
         * Double-checked: the volatile field skips the lock once the store exists.
         */
        fun get(context: Context): CoverStore = store ?: synchronized(this) {
            store ?: CoverStore(
                File(StudentContent.root(context), "covers"),
                ContentProtection.forContext(context),
            ).also { store = it }
        }

        /** The file extension of a webp, jpeg or png image, by its leading bytes. */
        private fun extOf(b: ByteArray): String? = when {
            // Each size check guards the reads after it. The webp test reads up to index 11, and
            // the others read their first three or four bytes.
            b.size > 12 && String(b, 0, 4, Charsets.US_ASCII) == "RIFF" && String(b, 8, 4, Charsets.US_ASCII) == "WEBP" -> "webp"
            b.size > 3 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte() && b[2] == 0xFF.toByte() -> "jpg"
            b.size > 8 && b[0] == 0x89.toByte() && String(b, 1, 3, Charsets.US_ASCII) == "PNG" -> "png"
            else -> null
        }
    }
}
