package com.ixdevia.student.spike.learn.store

import com.ixdevia.student.spike.learn.bookdata.LineMigration
import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.bookdata.MapResolver
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.jvm.Volatile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Loads kept map files and exposes them as a MapResolver. When no map is kept it yields
 * Unresolved for everything.
 *
 * On disk each kept map is content/maps/<MAP_RELEASE_ID>/<MAP_KIND>.json. load() clears docs
 * before refilling them, so a re-load over a changed release never exposes stale entries.
 */
class MapStore(
    root: File,
    private val files: ContentFiles = PlainContentFiles,
) : MapResolver {
    /**
     * Root of the kept maps; each subdirectory is named by a release id and holds up to one JSON
     * file per kind.
     */
    private val dir = root
    /**
     * Held for the whole of keep and load, so disk writes and changes to docs from these two calls
     * never interleave.
     */
    private val mutex = Mutex()
    /**
     * The published maps, holding at most one entry per release id and kind pair because keep
     * removes the old pair before adding the new one.
     */
    private val docs = ArrayList<Kept>()

    @Volatile
    private var index: MapIndex = MapIndex.build(emptyList())

    /** Validates and writes one map, then publishes it; the file write completes before
     *  docs/index change. */
    suspend fun keep(releaseId: String, kind: String, bytes: ByteArray) {
        // The pattern admits dots, so "." and ".." are refused separately because they would name
        // the maps directory or its parent; "r1.2" passes, while "a/b" fails on the slash.
        require(RELEASE_ID.matches(releaseId) && releaseId != "." && releaseId != "..") {
            "MAP_RELEASE_ID $releaseId"
        }
        require(kind in KINDS) { "MAP_KIND $kind" }
        // Parsing and the shape check run before the lock is taken, so a bad map throws without
        // touching disk or the published state.
        val obj = parse(bytes) ?: throw IllegalArgumentException("MAP_JSON $releaseId/$kind")
        MapIndex.checkShape(kind, obj)
        mutex.withLock {
            withContext(Dispatchers.IO) {
                // The migrate step runs before the directory is read or written, in both keep and
                // load.
                files.migrate(dir)
                writeProtected(File(File(dir, releaseId), "$kind.json"), bytes)
            }
            // Removing the earlier entry first means a re-keep of the same release and kind
            // replaces it instead of duplicating it.
            docs.removeAll { it.releaseId == releaseId && it.kind == kind }
            docs.add(Kept(releaseId, kind, obj))
            rebuild()
        }
    }

    /** Loads every kept map from disk, skipping files that fail to parse or validate. */
    suspend fun load() {
        mutex.withLock {
            val found =
                withContext(Dispatchers.IO) {
                    files.migrate(dir)
                    val loaded = ArrayList<Kept>()
                    // A missing or unreadable directory makes listFiles return null, which is
                    // treated as no releases; sorting by name fixes the order of the scan.
                    for (rel in (dir.listFiles { f -> f.isDirectory } ?: emptyArray())
                        .sortedBy { it.name }) {
                        for (kind in KINDS) {
                            val f = File(rel, "$kind.json")
                            if (!f.isFile) continue
                            parse(files.read(f))?.let {
                                // A shape failure is caught per file, so one bad map does not stop
                                // the others from loading.
                                if (runCatching { MapIndex.checkShape(kind, it) }.isSuccess)
                                    loaded.add(Kept(rel.name, kind, it))
                            }
                        }
                    }
                    loaded
                }
            // The swap happens only after all IO succeeds, so an exception while reading leaves
            // the previous docs and index in place.
            docs.clear(); docs.addAll(found); rebuild()
        }
    }

    /**
     * Gives each release id once, in sorted order: entries for r2/anchor-map, r1/edition-map and
     * r2/canonical-map give [r1, r2].
     */
    fun releases(): List<String> =
        synchronized(docs) { docs.map { it.releaseId }.distinct().sorted() }

    /** Writes to a sibling temp file, then moves it over the target. */
    private fun writeProtected(
        target: File,
        bytes: ByteArray,
    ) {
        // Creates the release directory on the first keep for that release.
        target.parentFile?.mkdirs()
        val tmp = File(target.parentFile, "${target.name}.tmp")
        try {
            files.write(tmp, bytes)
            // REPLACE_EXISTING lets a re-keep overwrite the earlier file, and the target receives
            // the file only after tmp has been fully written.
            Files.move(
                tmp.toPath(),
                target.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
            )
        } finally {
            // After a successful move tmp no longer exists and the delete does nothing; after a
            // failure it removes the leftover.
            tmp.delete()
        }
    }

    private fun rebuild() {
        // Orders by release id, then by position in KINDS, so build sees the same order whatever
        // the insertion order: (r2, anchor-map), (r1, revision-map), (r1, anchor-map) becomes (r1,
        // anchor-map), (r1, revision-map), (r2, anchor-map).
        val sorted = docs.sortedWith(compareBy({ it.releaseId }, { KINDS.indexOf(it.kind) }))
        // A new index replaces the reference rather than changing the old one, so readers still
        // holding the old snapshot see it unchanged.
        index = MapIndex.build(sorted.map { Triple(it.releaseId, it.kind, it.doc) })
    }

    override fun canonical(id: String, keyOccurrenceId: String?): String {
        val map = index
        // A fold the maps cannot finish (an unmatched split, a cycle) leaves the id as it is.
        return map.canonical(id, keyOccurrenceId) ?: id
    }

    override fun line(
        ref: LineRef,
        fromRevision: Int,
    ): LineMigration {
        val map = index
        // Only the ref's value is walked, as a one-element list, and a null walk result becomes
        // Unresolved.
        return map.walkRevisions(ref.pageId, listOf(ref.value), fromRevision)?.toMigration()
            ?: LineMigration.Unresolved
    }

    override fun edition(
        ref: LineRef,
        toEditionId: String,
    ): LineMigration {
        val map = index
        return map.walkEdition(listOf(ref.value), toEditionId)?.toMigration() ?: LineMigration.Unresolved
    }

    override fun hasLineMap(pageId: String): Boolean {
        val map = index
        return map.hasLineMap(pageId)
    }

    override fun hasEditionMap(toEditionId: String): Boolean {
        val map = index
        return map.hasEditionMap(toEditionId)
    }

    /**
     * These helpers read the current index directly, with no local copy and no lock.
     */
    fun latestRevision(pageId: String): Int? = index.latestRevision(pageId)

    fun revised(
        kind: String,
        id: String,
    ): List<String> = index.revised(kind, id)

    fun canonicalGroup(groupId: String): List<String> = index.group(groupId)

    fun resolveAnchor(
        anchor: SavedAnchor,
        toEditionId: String? = null,
    ): AnchorMigration = index.resolveAnchor(anchor, toEditionId)

    /**
     * One parsed, shape-checked map together with the release directory and kind it belongs to.
     */
    private class Kept(
        val releaseId: String,
        val kind: String,
        val doc: JSONObject,
    )

    companion object {
        // Lists the only file names load looks for, and the position of each kind sets its order
        // within a release when the index is built.
        val KINDS = listOf("anchor-map", "edition-map", "canonical-map", "revision-map")
        private val RELEASE_ID = Regex("[A-Za-z0-9._-]{1,200}")

        fun forFilesDir(
            filesDir: File,
            files: ContentFiles = PlainContentFiles,
        ): MapStore = MapStore(File(filesDir, "content/maps"), files)

        /** A resolver over in-memory maps. */
        fun inMemory(maps: List<Triple<String, String, JSONObject>>): MapResolver {
            // Uses the same ordering as rebuild, so an in-memory resolver sees its maps in the
            // order a loaded store would.
            val sorted =
                maps.sortedWith(
                    compareBy(
                        { it.first },
                        { KINDS.indexOf(it.second) },
                    ),
                )
            val idx = MapIndex.build(sorted)
            // The index is built once, so this resolver never changes after creation.
            return object : MapResolver {
                override fun canonical(
                    id: String,
                    keyOccurrenceId: String?,
                ) = idx.canonical(id, keyOccurrenceId) ?: id

                override fun line(
                    ref: LineRef,
                    fromRevision: Int,
                ): LineMigration =
                    idx.walkRevisions(
                        ref.pageId,
                        listOf(ref.value),
                        fromRevision,
                    )?.toMigration() ?: LineMigration.Unresolved

                override fun edition(
                    ref: LineRef,
                    toEditionId: String,
                ): LineMigration = idx.walkEdition(listOf(ref.value), toEditionId)?.toMigration() ?: LineMigration.Unresolved

                override fun hasLineMap(pageId: String) = idx.hasLineMap(pageId)

                override fun hasEditionMap(toEditionId: String) = idx.hasEditionMap(toEditionId)
            }
        }

        // Returns null for malformed JSON, and also for valid JSON whose first value is not an
        // object, such as an array.
        internal fun parse(bytes: ByteArray): JSONObject? =
            try {
                JSONTokener(String(bytes, Charsets.UTF_8)).nextValue() as? JSONObject
            } catch (_: JSONException) {
                null
            }

        @Throws(IOException::class)
        internal fun writeAtomically(
            target: File,
            bytes: ByteArray,
        ) {
            target.parentFile?.mkdirs()
            val tmp = File(target.parentFile, "${target.name}.tmp")
            // Flushing and syncing the descriptor push the bytes to storage before the rename
            // makes them visible under the target name.
            FileOutputStream(tmp).use {
                it.write(bytes)
                it.flush()
                it.fd.sync()
            }
            // If the rename fails, the target is deleted and the rename is tried again; a second
            // failure throws IllegalStateException and leaves the tmp file behind.
            if (!tmp.renameTo(target)) {
                target.delete()
                check(tmp.renameTo(target)) { "cannot replace ${target.name}" }
            }
        }
    }
}
