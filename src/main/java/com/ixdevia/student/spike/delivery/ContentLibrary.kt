/*
 * Keeps the device's content under root. install fetches an entry's files, checks each against its
 * pin, writes them through fileStore and only then records the part in installed.json. Removals
 * and the memory of them go to content-state.json. Installs run one at a time under the installing
 * mutex, and every read or write of the index and state files happens under lock, so a slow fetch
 * never holds it. Parts of one release share a releases directory, which lets later parts reuse a
 * release.json or student-release.json that an earlier part left there.
 */
package com.ixdevia.student.spike.delivery

import com.ixdevia.student.spike.learn.bookdata.BookDataException
import com.ixdevia.student.spike.learn.bookdata.CanonJson
import com.ixdevia.student.spike.learn.bookdata.ChapterKey
import com.ixdevia.student.spike.learn.bookdata.PaperFiles
import com.ixdevia.student.spike.learn.bookdata.ReleaseDoc
import com.ixdevia.student.spike.learn.store.AtomicFile
import com.ixdevia.student.spike.learn.store.ContentFiles
import com.ixdevia.student.spike.learn.store.MapStore
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The content installed on this device, under [root]: the cached catalogue with its ETag, the
 * installed parts and the papers and chapters the student removed.
 *
 * A part installs from a [PartSource] pinned by its catalogue entry: every file is checked against
 * its SHA-256 (and size) before anything is kept, and kept through [fileStore]. The parts of one
 * release share one directory, so a paper's files read as one tree ([files]).
 */
class ContentLibrary internal constructor(
    private val root: File,
    internal val policy: ContentPolicy,
    val fileStore: ContentFiles,
) {
    /**
     * Guards the index and state files. It is a plain monitor and is never held across a
     * suspension point.
     */
    private val lock = Any()
    /**
     * Serializes installs, so two parts never write the same release directory at once.
     */
    private val installing = Mutex()
    @Volatile private var migrated = false
    private val maps = MapStore(File(root, "maps"), fileStore)

    /** A kept part: its entry, its directory under [root] and the files it brought. */
    private class Kept(val entry: CatalogueEntry, val dir: String, val files: List<String>, val installedAt: Long)

    /** The installed parts, oldest install first. The first call moves older files onto [fileStore]. */
    fun installed(): List<InstalledPart> = synchronized(lock) {
        // The flag is set only after all three steps return, so a throw leaves it false and the
        // next call tries the migration again.
        if (!migrated) {
            fileStore.migrate(File(root, RELEASES))
            fileStore.migrate(File(root, PARTS))
            fileStore.protect(File(root, CATALOGUE))
            migrated = true
        }
        // The list runs oldest first because install appends each new part to the end of the index
        // after dropping its earlier record.
        index().map { InstalledPart(it.entry, File(root, it.dir), it.installedAt) }
    }

    /** The files of an installed part, by path relative to its release (or part) directory. */
    fun files(partId: String): PaperFiles {
        // Looks the part up by partId alone. An id the index lacks gives an InstalledFiles with no
        // directory, and all its reads return null.
        val dir = synchronized(lock) { index().firstOrNull { it.entry.partId == partId }?.dir }
        return InstalledFiles(dir?.let { File(root, it) })
    }

    /** The bytes of an installed file, or null when it is absent. */
    fun readInstalled(file: File): ByteArray? = if (file.isFile) fileStore.read(file) else null

    /** The part hash of every installed chapter of a release, by chapter. */
    fun chapterShas(releaseId: String): Map<ChapterKey, String> = installed()
        .filter { it.entry.kind == PartKind.BOOK_CHAPTER && it.entry.releaseId == releaseId }
        .associate { it.entry.identity.let { id -> ChapterKey(id.bookId.orEmpty(), id.editionId.orEmpty(), id.bookChapterId.orEmpty()) } to it.entry.partSha256 }

    /** The last saved catalogue bytes and their ETag, or null when none is saved. */
    fun cachedCatalogue(): Pair<ByteArray, String?>? = synchronized(lock) {
        val file = File(root, CATALOGUE)
        if (!file.isFile) return null
        // The ETag is read with a 1024 cap, and a blank one counts as no ETag.
        fileStore.read(file) to AtomicFile.read(File(root, ETAG), 1024)?.takeIf { it.isNotBlank() }
    }

    fun saveCatalogue(bytes: ByteArray, etag: String?) = synchronized(lock) {
        root.mkdirs()
        val tmp = File(root, "$CATALOGUE.tmp")
        fileStore.write(tmp, bytes)
        // When the rename fails, the old catalogue is deleted and the rename is tried once more.
        if (!tmp.renameTo(File(root, CATALOGUE))) { File(root, CATALOGUE).delete(); tmp.renameTo(File(root, CATALOGUE)) }
        // A null ETag deletes the stored one, so cachedCatalogue never pairs new bytes with an old
        // tag.
        if (etag != null) AtomicFile.write(File(root, ETAG), etag, 1024) else File(root, ETAG).delete()
    }

    /** The student's remembered removals. */
    internal fun state(): ContentState = synchronized(lock) { readState() }

    /** Removes every part of a paper but its config, and remembers the removal. */
    fun removePaper(paperId: String) = synchronized(lock) {
        // The config part stays installed, and parts of other papers are written back untouched.
        val (gone, kept) = index().partition { it.entry.identity.paperId == paperId && it.entry.kind != PartKind.CONFIG }
        // Several parts share one release directory, so each directory is deleted only once.
        gone.map { it.dir }.distinct().forEach { File(root, it).deleteRecursively() }
        // The map store keeps a release's maps under maps/<releaseId>.
        gone.map { it.entry.releaseId }.distinct().filter { SEGMENT.matches(it) && it != "." && it != ".." }
            .forEach { File(File(root, "maps"), it).deleteRecursively() }
        writeIndex(kept)
        val state = readState()
        // distinct keeps a paper listed once even when it is removed again.
        writeState(state.copy(deletedPapers = (state.deletedPapers + paperId).distinct()))
    }

    /** Removes one chapter's files and remembers the removal. */
    fun removeChapter(key: ChapterKey) = synchronized(lock) {
        // Matching uses the whole ChapterKey, so the same chapter id in another book or edition is
        // left alone.
        val (gone, kept) = index().partition { it.entry.kind == PartKind.BOOK_CHAPTER && chapterOf(it.entry) == key }
        // Only the files this part recorded are deleted, because the directory is shared with the
        // release's other parts.
        gone.forEach { part -> part.files.forEach { File(File(root, part.dir), it).delete() } }
        writeIndex(kept)
        val state = readState()
        writeState(state.copy(deletedChapters = (state.deletedChapters + key).distinct()))
    }

    /**
     * Installs one catalogue entry from [source], replacing an earlier install of the same part.
     * Throws [InstallException]: Network when the source cannot be reached, Rejected when the
     * policy refuses the entry or a byte does not match its pin, LowStorage or Storage when the
     * device cannot keep it. Installing a removed paper or chapter forgets its removal.
     */
    suspend fun install(entry: CatalogueEntry, source: PartSource) = installing.withLock {
        // Any verdict other than OK is passed on as the Rejected detail.
        val verdict = policy.verdict(entry)
        if (verdict != "OK") throw InstallException(InstallFailure.Rejected, verdict)
        root.mkdirs()
        // This check runs before fetching. With 500 bytes usable and an 800-byte entry, 500 lies
        // in 0 until 800, so LowStorage is thrown. A 0-byte entry gives an empty range and never
        // trips it.
        if (root.usableSpace in 0 until entry.bytes) throw InstallException(InstallFailure.LowStorage)
        // InstallExceptions from reject, pinned and checked pass through unchanged, and so do
        // cancellations. Only the other exception types are mapped to a failure.
        val fetched = try {
            fetch(entry, source)
        } catch (e: InstallException) {
            throw e
        } catch (e: CancellationException) {
            throw e
        } catch (e: ContentHttpException) {
            // A retryable HTTP error counts as Network and any other as Rejected. A non-retryable
            // status 404 gives Rejected with detail HTTP_404, and a missing status gives no
            // detail.
            throw InstallException(if (e.retryable) InstallFailure.Network else InstallFailure.Rejected, e.status?.let { "HTTP_$it" }, e)
        } catch (e: IOException) {
            // Any other I/O error while fetching is taken as the network failing.
            throw InstallException(InstallFailure.Network, null, e)
        } catch (e: BookDataException) {
            // Bad content, whether from the book data parser, the JSON or an argument check, is
            // Rejected with a code rather than retried.
            throw InstallException(InstallFailure.Rejected, e.code, e)
        } catch (e: JSONException) {
            throw InstallException(InstallFailure.Rejected, "SCHEMA", e)
        } catch (e: IllegalArgumentException) {
            throw InstallException(InstallFailure.Rejected, "SCHEMA", e)
        }
        // Nothing has been written yet: every file of the part was fetched and checked first.
        val dir = dirOf(entry)
        try {
            fetched.forEach { (path, bytes) ->
                val file = File(File(root, dir), path)
                file.parentFile?.mkdirs()
                fileStore.write(file, bytes)
            }
            // An IllegalArgumentException from this block, including one from the map store, is
            // reported as Rejected with MAP_SHAPE.
            if (entry.kind == PartKind.MAPS) keepMaps(entry, fetched)
        } catch (e: IllegalArgumentException) {
            throw InstallException(InstallFailure.Rejected, "MAP_SHAPE", e)
        } catch (e: IOException) {
            // Walks the cause chain for a no-space message, so a full disk wrapped inside another
            // IOException still reports LowStorage.
            val full = generateSequence<Throwable>(e) { it.cause }.any { it.message.orEmpty().contains("ENOSPC") || it.message.orEmpty().contains("No space") }
            throw InstallException(if (full) InstallFailure.LowStorage else InstallFailure.Storage, null, e)
        }
        // The index gains the part only after every write succeeds. A failed write leaves files on
        // disk that the index does not list.
        synchronized(lock) {
            // Drops any earlier record with the same partId and kind, so a reinstall replaces its
            // record rather than duplicating it.
            val kept = index().filterNot { it.entry.partId == entry.partId && it.entry.kind == entry.kind }
            writeIndex(kept + Kept(entry, dir, fetched.map { it.first }, CurrentTimeMillis()))
            val state = readState()
            // Any part forgets its paper's removal, and a chapter part also forgets that chapter's
            // removal.
            writeState(ContentState(
                state.deletedChapters.filterNot { entry.kind == PartKind.BOOK_CHAPTER && it == chapterOf(entry) },
                state.deletedPapers.filterNot { it == entry.identity.paperId },
            ))
        }
    }

    /** The files of a part, fetched and checked against their pins; nothing is written here. */
    private suspend fun fetch(entry: CatalogueEntry, source: PartSource): List<Pair<String, ByteArray>> {
        val rid = entry.releaseId
        return when {
            // The learn index is a single file whose own hash is the part's pin.
            entry.kind == PartKind.LEARN_INDEX -> {
                val bytes = loadIndex(source, entry.indexId ?: reject("indexId")) ?: reject("learn-index.json")
                pinned(bytes, entry.partSha256, "learn-index.json")
                listOf(INDEX_FILE to bytes)
            }
            // A config part is its manifest, pinned by the entry, plus each file listed under
            // contains, each pinned by its own sha256.
            entry.kind == PartKind.CONFIG -> {
                val id = entry.configReleaseId ?: reject("configReleaseId")
                val manifest = loadConfigManifest(source, id) ?: reject(CONFIG_FILE)
                pinned(manifest, entry.partSha256, CONFIG_FILE)
                listOf(CONFIG_FILE to manifest) + objects(JSONObject(String(manifest, Charsets.UTF_8)).optJSONArray("contains")).map { c ->
                    val path = safePath(c.getString("path"))
                    val bytes = loadConfigFile(source, id, path) ?: reject(path)
                    pinned(bytes, c.getString("sha256"), path)
                    path to bytes
                }
            }
            entry.kind == PartKind.STUDENT_OVERLAY -> {
                val bytes = loadOverlayBytes(source, rid) ?: reject(OVERLAY_FILE)
                pinned(bytes, entry.partSha256, OVERLAY_FILE)
                listOf(OVERLAY_FILE to bytes)
            }
            // Takes the members of student-release.json whose bookId is this book. The hash over
            // those members must equal the entry's pin before any file is fetched. Each file is
            // then checked by hash, and by size when one is given.
            entry.overlay -> {
                // Overlay lines are listed in the installed student release, not in release.json.
                val overlay = installedFile(rid, OVERLAY_FILE) ?: loadOverlayBytes(source, rid) ?: reject(OVERLAY_FILE)
                val members = objects(JSONObject(String(overlay, Charsets.UTF_8)).optJSONArray("contains"))
                    .filter { it.optString("bookId") == entry.identity.bookId }
                if (members.isEmpty() || ReleaseDoc.partSha256(members) != entry.partSha256) reject(entry.partId)
                members.map { m ->
                    val path = safePath(m.getString("path"))
                    val bytes = loadOverlayLines(source, rid, path) ?: reject(path)
                    checked(bytes, m.optString("sha256"), if (m.has("size")) m.getLong("size") else null, path)
                    path to bytes
                }
            }
            // Reads the release manifest from disk when an earlier part left it there, and from
            // the source otherwise. Its releaseId must match the entry, and the part's members are
            // pinned as a group, as with overlay lines.
            entry.kind in PartKind.RELEASE_PARTS -> {
                val manifest = installedFile(rid, RELEASE_FILE) ?: loadReleaseManifest(source, rid) ?: reject(RELEASE_FILE)
                val release = ReleaseDoc.parse(manifest)
                if (release.releaseId != rid) reject(RELEASE_FILE)
                val members = release.entries.filter { release.partId(it) == entry.partId }
                if (members.isEmpty() || ReleaseDoc.partSha256(members.map { it.json }) != entry.partSha256) reject(entry.partId)
                val files = members.map { m ->
                    val path = safePath(m.path)
                    val bytes = loadReleasePart(source, rid, path) ?: reject(path)
                    checked(bytes, m.sha256, m.size, path)
                    path to bytes
                }
                // Only PAPER_CORE keeps release.json, which is how later parts of the release find
                // it on disk.
                if (entry.kind == PartKind.PAPER_CORE) listOf(RELEASE_FILE to manifest) + files else files
            }
            else -> reject(entry.kind.code)
        }
    }

    /** Hands each map the part brought to the map store, which checks its shape and keeps it. */
    private suspend fun keepMaps(entry: CatalogueEntry, files: List<Pair<String, ByteArray>>) {
        files.forEach { (path, bytes) ->
            val kind = path.substringAfterLast('/').removeSuffix(".json").removeSuffix("-1")
            if (kind in MapStore.KINDS) maps.keep(entry.releaseId, kind, bytes)
        }
    }

    private fun installedFile(releaseId: String, name: String): ByteArray? =
        readInstalled(File(File(root, "$RELEASES/${segment(releaseId)}"), name))

    private fun dirOf(entry: CatalogueEntry): String = when (entry.kind) {
        // A part outside a release gets a directory named by the first 40 hex digits of its
        // partId's SHA-256, so any id gives a fixed-length name.
        PartKind.LEARN_INDEX, PartKind.CONFIG -> "$PARTS/${CanonJson.sha256Hex(entry.partId.toByteArray()).take(40)}"
        else -> "$RELEASES/${segment(entry.releaseId)}"
    }

    private fun chapterOf(e: CatalogueEntry): ChapterKey =
        ChapterKey(e.identity.bookId.orEmpty(), e.identity.editionId.orEmpty(), e.identity.bookChapterId.orEmpty())

    private fun index(): List<Kept> {
        val text = AtomicFile.read(File(root, INSTALLED), MAX_STATE) ?: return emptyList()
        // A missing, unreadable or malformed index reads as no parts installed.
        val parts = runCatching { JSONObject(text).getJSONArray("parts") }.getOrNull() ?: return emptyList()
        return objects(parts).mapNotNull { o ->
            val entry = o.optJSONObject("entry")?.let { CatalogueV2Parser.parseEntry(it) } ?: return@mapNotNull null
            val files = o.optJSONArray("files")?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty()
            Kept(entry, o.getString("dir"), files, o.getLong("installedAt"))
        }
    }

    private fun writeIndex(parts: List<Kept>) {
        val array = JSONArray()
        parts.forEach { k ->
            array.put(JSONObject().put("entry", CatalogueV2Parser.encodeEntry(k.entry)).put("dir", k.dir)
                .put("files", JSONArray(k.files)).put("installedAt", k.installedAt))
        }
        // Written through AtomicFile with the same cap that index uses when reading.
        AtomicFile.write(File(root, INSTALLED), JSONObject().put("parts", array).toString(), MAX_STATE)
    }

    private fun readState(): ContentState {
        // A missing or unparsable state file reads as no removals.
        val o = AtomicFile.read(File(root, STATE), MAX_STATE)?.let { runCatching { JSONObject(it) }.getOrNull() }
            ?: return ContentState.EMPTY
        val chapters = objects(o.optJSONArray("deletedChapters")).map {
            ChapterKey(it.getString("bookId"), it.getString("editionId"), it.getString("bookChapterId"))
        }
        val papers = o.optJSONArray("deletedPapers")?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty()
        return ContentState(chapters, papers)
    }

    private fun writeState(state: ContentState) {
        val chapters = JSONArray()
        state.deletedChapters.forEach {
            chapters.put(JSONObject().put("bookId", it.bookId).put("editionId", it.editionId).put("bookChapterId", it.bookChapterId))
        }
        AtomicFile.write(File(root, STATE),
            JSONObject().put("deletedChapters", chapters).put("deletedPapers", JSONArray(state.deletedPapers)).toString(), MAX_STATE)
    }

    /** Reads a part's files by relative path; a path that leaves the directory reads as absent. */
    private inner class InstalledFiles(private val dir: File?) : PaperFiles {
        override fun read(relativePath: String): ByteArray? {
            // Applies the same path rules as safePath, but answers null instead of throwing.
            if (dir == null || !PATH.matches(relativePath) || relativePath.split('/').any { it == "." || it == ".." }) return null
            return readInstalled(File(dir, relativePath))
        }
    }

    private companion object {
        const val RELEASES = "releases"
        const val PARTS = "parts"
        const val CATALOGUE = "catalogue.json"
        const val ETAG = "catalogue.etag"
        const val INSTALLED = "installed.json"
        const val STATE = "content-state.json"
        const val RELEASE_FILE = "release.json"
        const val OVERLAY_FILE = "student-release.json"
        const val INDEX_FILE = "learn-index.json"
        const val CONFIG_FILE = "config-release.json"
        /**
         * 8 shl 20 is 8,388,608 bytes, the cap for the index and state files.
         */
        const val MAX_STATE = 8 shl 20
        /**
         * Allows one to sixteen slash-separated segments of 1 to 120 characters each, with no
         * leading slash and no empty segment.
         */
        val PATH = Regex("[A-Za-z0-9._~@+-]{1,120}(/[A-Za-z0-9._~@+-]{1,120}){0,15}")
        val SEGMENT = Regex("[A-Za-z0-9._-]{1,120}")

        /**
         * Every missing source file becomes Rejected, with a PART_MISSING detail naming where.
         */
        fun reject(where: String): Nothing = throw InstallException(InstallFailure.Rejected, "PART_MISSING: $where")

        fun safePath(path: String): String {
            if (!PATH.matches(path) || path.split('/').any { it == "." || it == ".." }) {
                throw InstallException(InstallFailure.Rejected, "PATH: $path")
            }
            return path
        }

        /** A release id used as a directory name; one that is not a plain name goes by its hash. */
        fun segment(id: String): String =
            if (SEGMENT.matches(id) && id != "." && id != "..") id else CanonJson.sha256Hex(id.toByteArray())

        fun pinned(bytes: ByteArray, sha256: String, where: String) {
            if (CanonJson.sha256Hex(bytes) != sha256) throw InstallException(InstallFailure.Rejected, "HASH_MISMATCH: $where")
        }

        fun checked(bytes: ByteArray, sha256: String?, size: Long?, where: String) {
            // A missing hash always rejects. A size is checked only when one is given.
            if (sha256 == null || (size != null && bytes.size.toLong() != size)) {
                throw InstallException(InstallFailure.Rejected, "HASH_MISMATCH: $where")
            }
            pinned(bytes, sha256, where)
        }

        /**
         * Elements that are not objects are skipped rather than failing.
         */
        fun objects(array: JSONArray?): List<JSONObject> =
            if (array == null) emptyList() else (0 until array.length()).mapNotNull { array.optJSONObject(it) }
    }
}
