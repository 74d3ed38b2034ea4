package com.ixdevia.student.spike.resources

import com.ixdevia.student.spike.learn.store.AtomicFile
import com.ixdevia.student.spike.learn.store.ContentFiles
import com.ixdevia.student.spike.learn.store.PlainContentFiles
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.Locale

/**
 * Content-addressed storage for a paper's media: videos, captions, images and pages.
 *
 * A file lives once on disk, named by its sha256 plus the extension of its purpose. The sha256
 * is both the name and an integrity check: a file that no longer hashes to its name is removed
 * rather than served. An index of entries is kept in [INDEX] inside [dir].
 *
 * Every file-touching method is synchronous. Callers off the UI thread wrap the call in
 * `withContext(Dispatchers.IO)`.
 */
class MediaStore(
    val dir: File,
    val fileStore: ContentFiles = PlainContentFiles,
) {
    private val index = File(dir, INDEX)
    private val state = MutableStateFlow<List<MediaEntry>>(emptyList())
    @Volatile private var prepared = false

    /** Observable list of everything in the index. */
    val entries: StateFlow<List<MediaEntry>> = state.asStateFlow()

    init {
        state.value = load()
    }

    /** The file an entry points at. One file per sha; a purpose is an extension. */
    fun file(e: MediaEntry): File = File(dir, "${e.sha}.${e.purpose.ext}")

    fun file(sha: String, purpose: MediaPurpose): File = File(dir, "$sha.${purpose.ext}")

    /** A fetch in progress lands here. */
    fun part(sha: String): File = File(dir, "$sha.part")

    /** Migrate this store's media files onto the active ContentFiles policy, once. */
    @Synchronized
    fun prepare() {
        if (prepared) return
        // Only sha-named media, partial and temporary files belong to this store.
        fileStore.migrate(dir) { f -> Regex("[a-f0-9]{64}\\.(mp4|vtt|img|html|part|tmp)").matches(f.name) }
        prepared = true
    }

    /** Logical bytes for paths created by this store, regardless of the physical representation. */
    fun readBytes(file: File): ByteArray {
        prepare()
        return fileStore.read(file)
    }

    /** Stream the decoded bytes without loading the media into memory. */
    fun open(file: File, position: Long = 0): InputStream {
        prepare()
        return fileStore.open(file, position)
    }

    /** Serve a stored media file only if it is the verified file for the sha in its name. */
    fun serve(file: File, position: Long = 0): InputStream {
        // The sha is everything before the first dot, so "abc.mp4" and "abc.vtt" both check
        // against the entry for "abc".
        val sha = file.name.substringBefore('.')
        val verified = verified(sha) ?: throw IOException("CONTENT_UNAVAILABLE")
        // Canonical paths must match, so a same-named file elsewhere, or under a purpose extension
        // other than the entry's, is refused even when the sha is verified.
        if (verified.canonicalFile != file.canonicalFile)
            throw IOException("CONTENT_SOURCE")
        return open(verified, position)
    }

    /** Decoded length of a media `.part`; exposed so transport code can treat the file as opaque. */
    fun partialLength(sha: String): Long = fileStore.partialLength(part(sha))

    /** Open or seal a media `.part`; callers never receive the storage representation. */
    fun preparePartial(sha: String, total: Long): Long {
        prepare()
        return fileStore.preparePartial(part(sha), total)
    }

    fun append(file: File, total: Long, from: Long): OutputStream = fileStore.append(file, total, from)

    fun entry(sha: String): MediaEntry? = state.value.firstOrNull { it.sha == sha }

    /** The local file for [sha], if bytes are present *and* complete. A truncated file is not "present". */
    fun local(sha: String): File? {
        val e = entry(sha) ?: return null
        val f = file(e)
        if (!f.isFile) return null
        // Compares the logical length from fileStore with the indexed size, and any read error
        // counts as absent, so a partly written file is never returned.
        return if (runCatching { fileStore.length(f) == e.bytes }.getOrDefault(false)) f else null
    }

    fun has(sha: String): Boolean = local(sha) != null

    /** Like [local] but re-hashes, so a file damaged since it was written is discovered here, not at playback. */
    @Synchronized
    fun verified(sha: String): File? {
        prepare()
        val f = local(sha) ?: return null
        // A sha stays in this set until remove(), so each file is hashed at most once per
        // instance.
        if (sha in verified) return f
        val digest = runCatching { digest(f) }.getOrNull() ?: return null
        // A digest mismatch deletes the file, any .part and the index row, so the next fetch
        // starts clean.
        if (digest == sha) verified += sha
        else { remove(sha); return null }
        return f
    }

    private val verified = HashSet<String>()

    /** Install a fully-downloaded file under [e], replacing any earlier entry with the same sha. */
    @Synchronized
    fun put(e: MediaEntry, from: File): Boolean {
        prepare()
        dir.mkdirs()
        fileStore.protect(from)
        val dest = file(e)
        // The old file is deleted first because renameTo may fail when the destination exists.
        if (dest.exists()) dest.delete()
        // Falls back to copy-then-delete when a rename is refused, for example across filesystems.
        if (!from.renameTo(dest)) { from.copyTo(dest, overwrite = true); from.delete() }
        // Marked verified without hashing, so verified() will not re-check this file until
        // remove().
        verified += e.sha
        // At most one entry per sha; the new one goes to the end of the list.
        state.value = state.value.filterNot { it.sha == e.sha } + e
        save()
        return true
    }

    /** Install [bytes] directly, after checking their size and digest against [e]. */
    @Synchronized
    fun putBytes(e: MediaEntry, bytes: ByteArray): Boolean {
        // A size or digest mismatch returns false before anything touches disk.
        if (bytes.size.toLong() != e.bytes || sha256(bytes) != e.sha) return false
        dir.mkdirs()
        // Named sha.tmp so prepare()'s file pattern covers it.
        val tmp = File(dir, "${e.sha}.tmp")
        prepare()
        fileStore.write(tmp, bytes)
        return put(e, tmp)
    }

    /** Delete a file and its index row. Returns the bytes reclaimed. */
    @Synchronized
    fun remove(sha: String): Long {
        var freed = 0L
        val e = entry(sha)
        for (purpose in MediaPurpose.entries) {
            val f = File(dir, "$sha.${purpose.ext}")
            // Reclaimed bytes are physical sizes from File.length, not logical lengths.
            if (f.isFile) { freed += f.length(); f.delete() }
        }
        val part = part(sha)
        if (part.isFile) { freed += part.length(); part.delete() }
        verified -= sha
        // The index is rewritten only when a row actually existed.
        if (e != null) {
            state.value = state.value.filterNot { it.sha == sha }
            save()
        }
        return freed
    }

    /** Drop every file a paper references. Returns the bytes reclaimed. */
    fun removePaper(paperId: String): Long {
        var freed = 0L
        // Iterates a filtered snapshot, so remove() changing state.value does not disturb the
        // loop.
        for (e in state.value.filter { it.paperId == paperId }) freed += remove(e.sha)
        return freed
    }

    /** Bytes held by video for one paper, or everywhere. */
    fun videoBytes(paperId: String? = null): Long = state.value
        .filter { it.purpose == MediaPurpose.VIDEO && (paperId == null || it.paperId == paperId) }
        .sumOf { it.bytes }

    /** Garbage-collect anything [referenced] no longer contains. */
    fun gc(referenced: Set<String>) { for (e in state.value) if (e.sha !in referenced) remove(e.sha) }

    private fun load(): List<MediaEntry> = runCatching {
        // A missing, unreadable, oversized or malformed index yields an empty store; with
        // duplicate shas the first row wins.
        val raw = AtomicFile.read(index, MAX_INDEX) ?: return emptyList()
        val arr = JSONObject(raw).getJSONArray("files")
        (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(MediaEntry::decode) }
            .distinctBy { it.sha }
    }.getOrDefault(emptyList())

    private fun save() {
        // Write failures are dropped, so the in-memory list can be ahead of the file on disk.
        runCatching {
            val obj = JSONObject().put("schema", "media-index-1")
                .put("files", JSONArray(state.value.map { it.encode() }))
            AtomicFile.write(index, obj.toString(), MAX_INDEX)
        }
    }

    // -- hashing --

    /** Stream the decoded bytes through [open], so the hash covers the logical content. */
    fun digest(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        // Goes through open(), which runs prepare() first.
        open(f).use { stream ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = stream.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        return hex(md.digest())
    }

    companion object {
        const val INDEX = "index-1.json"
        /**
         * 2 * 1024 * 1024 = 2,097,152 bytes.
         */
        private const val MAX_INDEX = 2 * 1024 * 1024

        fun sha256(f: File): String {
            val md = MessageDigest.getInstance("SHA-256")
            // Reads raw file bytes, not through fileStore, so this hashes the physical
            // representation, unlike digest().
            FileInputStream(f).use { stream ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = stream.read(buf)
                    if (n < 0) break
                    md.update(buf, 0, n)
                }
            }
            return hex(md.digest())
        }

        fun sha256(b: ByteArray): String = hex(MessageDigest.getInstance("SHA-256").digest(b))
        /**
         * Two lowercase hex digits per byte, negative bytes included (-1 gives "ff"), so a 32-byte
         * digest gives the 64 characters prepare()'s pattern expects.
         */
        fun hex(d: ByteArray): String = buildString(d.size * 2) { for (b in d) append("%02x".format(Locale.ROOT, b)) }
    }
}
