package com.ixdevia.student.spike.delivery

import com.ixdevia.student.spike.learn.bookdata.BookDataException
import com.ixdevia.student.spike.learn.bookdata.CanonJson
import com.ixdevia.student.spike.learn.bookdata.ContentContract
import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.bookdata.PaperParser
import com.ixdevia.student.spike.learn.index.LearnIndexContract
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Assembles [LoadedPaper]s from the installed content parts.
 *
 * Only a release with both a paper core and a learn index installed is a candidate. A release reachable through a
 * candidate's `supersedes` chain is skipped. Per paper id, the candidate releases are tried newest paper-core install
 * first, and the first one that loads serves; releases that fail record a failure code in [failures].
 */
class PaperLoader(private val library: ContentLibrary) {
    /** Failure codes, keyed by release id, for releases that failed to load. */
    val failures: MutableMap<String, String> = ConcurrentHashMap()

    /** Where the last [BookDataException] of a release was raised, keyed by release id. */
    val lastWhere: MutableMap<String, String> = ConcurrentHashMap()

    /** Loads one paper per paper id from the installed parts; releases that fail are recorded in [failures]. */
    suspend fun load(): List<LoadedPaper> {
        // config parts carry no paper content
        val nonConfig = library.installed().filter { it.entry.kind != PartKind.CONFIG }
        val byRelease = nonConfig.groupBy { it.entry.releaseId }
        // candidates = releases with both a paper core and a learn index installed
        val candidates = byRelease
            .filterValues { group ->
                group.any { it.entry.kind == PartKind.PAPER_CORE } &&
                    group.any { it.entry.kind == PartKind.LEARN_INDEX }
            }
        // Every release reachable through a candidate's supersedes chain is skipped; the chain is
        // followed through all installed releases and stops at a cycle or a missing pointer.
        val skippedSuperseded = HashSet<String>()
        candidates.values.forEach { group ->
            var at: String? = group.firstNotNullOfOrNull { it.entry.supersedes }
            val seen = HashSet<String>()
            // seen.add returns false on a revisit, which ends the walk, so a supersedes cycle
            // cannot loop forever.
            while (at != null && seen.add(at)) {
                skippedSuperseded.add(at)
                // A pointer to a release with no installed parts yields null here and ends the
                // chain, but that id has already been added to the skip set.
                at = byRelease[at]?.firstNotNullOfOrNull { it.entry.supersedes }
            }
        }
        // One paper per paper id: the release with the newest paper-core install is tried first,
        // the next one only if it fails to load.
        val out = ArrayList<LoadedPaper>()
        // Each group is non-empty, so first() cannot throw; toSortedMap makes the output order
        // follow paper id.
        val perPaper = candidates
            .filterKeys { it !in skippedSuperseded }
            .entries
            .groupBy { it.value.first().entry.identity.paperId }
            .toSortedMap()
        for ((_, releases) in perPaper) {
            // Every candidate has a paper core, so maxOf never sees an empty list; ties keep their
            // earlier order because the sort is stable.
            val ordered = releases.sortedByDescending { release ->
                release.value.filter { it.entry.kind == PartKind.PAPER_CORE }.maxOf { it.installedAt }
            }
            for ((rid, group) in ordered) {
                val paper = try {
                    loadRelease(rid, group)
                } catch (e: BookDataException) {
                    failures[rid] = e.code
                    lastWhere[rid] = e.where
                    null
                } catch (e: IOException) {
                    // read failures carry their own CONTENT_* code; any other IO error becomes CONTENT_READ
                    failures[rid] = e.message?.takeIf { it.startsWith("CONTENT_") } ?: "CONTENT_READ"
                    null
                } catch (e: CancellationException) {
                    throw e
                } catch (e: RuntimeException) {
                    // builder and parser invariants fail this one release, never the whole load
                    failures[rid] = e.javaClass.simpleName
                    null
                }
                if (paper != null) {
                    // failures outlives a single load, so a code left by an earlier call is
                    // cleared once the release loads.
                    failures.remove(rid)
                    out.add(paper)
                    // After the first success, older releases for this paper id are not tried and
                    // their entries in failures are left as they were.
                    break
                }
            }
        }
        return out
    }

    /** Loads one release from its signed paper core and newest learn index, verifying an installed student overlay first. */
    private suspend fun loadRelease(rid: String, parts: List<InstalledPart>): LoadedPaper {
        val core = parts.first { it.entry.kind == PartKind.PAPER_CORE }
        val files = library.files(core.entry.partId)
        val signedBytes = files.read("release.json") ?: throw BookDataException("SCHEMA", "release.json")
        ContentContract.verify(signedBytes, files, library.policy.channels, library.policy.knownRequires)
        // An installed student overlay must verify, otherwise the whole release fails.
        parts.firstOrNull { it.entry.kind == PartKind.STUDENT_OVERLAY }?.let { reconciled ->
            // the stored manifest hash authenticates the overlay's bytes
            val studentFile = File(reconciled.directory, "student-release.json").takeIf { it.isFile }
            // A missing overlay file is reported with the same HASH_MISMATCH code as bytes that do
            // not match.
            val overlayBytes = studentFile?.let { library.readInstalled(it) }
                ?: throw BookDataException("HASH_MISMATCH", "student-release.json")
            if (CanonJson.sha256Hex(overlayBytes) != reconciled.entry.partSha256) {
                throw BookDataException("HASH_MISMATCH", "student-release.json")
            }
            // verify only the books actually delivered as overlay parts
            val bookIds = parts.filter { it.entry.overlay }.mapNotNull { it.entry.identity.bookId }.toSet()
            val reducedRelease = reduced(overlayBytes, bookIds)
            // overlay files are read only from matching paths inside the overlay part's directory
            ContentContract.verifyOverlay(reducedRelease, { partFile ->
                val fileFromPart = File(reconciled.directory, partFile).takeIf { OVERLAY_FILE.matches(partFile) && it.isFile }
                fileFromPart?.let { library.readInstalled(it) }
            }, CanonJson.sha256Hex(signedBytes))
        }
        val paper = PaperParser.parse(files, signedBytes)
        val indexParts = parts.filter { it.entry.kind == PartKind.LEARN_INDEX }
        // Candidates always have at least one learn index, so maxBy cannot throw; the newest
        // install wins.
        val indexPart = indexParts.maxBy { it.installedAt }
        val indexFiles = library.files(indexPart.entry.partId)
        val indexBytes = indexFiles.read("learn-index.json") ?: throw BookDataException("SCHEMA", "learn-index.json")
        // the manifest's stored part hash authenticates the index bytes
        if (CanonJson.sha256Hex(indexBytes) != indexPart.entry.partSha256) throw BookDataException("HASH_MISMATCH", "learn-index.json")
        val index = LearnIndexContract.parse(indexBytes)
        val pins = LearnIndexContract.pins(index, paper, library.chapterShas(rid))
        return LoadedPaper(paper, index, pins)
    }

    /** A student-release.json restricted to the given books, keeping its releaseId and only their partShas entries. */
    private fun reduced(bytes: ByteArray, books: Set<String>): ByteArray {
        val json = JSONObject(String(bytes))
        val releaseId = json.optString("releaseId")
        val contains = json.optJSONArray("contains") ?: JSONArray()
        // Entries of contains that are not objects are dropped.
        val kept = (0 until contains.length())
            .mapNotNull { contains.opt(it) as? JSONObject }
            .filter { it.optString("bookId") in books }
        json.put("contains", JSONArray(kept))
        val keptShas = JSONObject()
        val partShas = json.optJSONObject("partShas")
        if (partShas != null) {
            // Only keys of the form releaseId/paper-lines/bookId for the given books survive; all
            // other partShas entries are removed.
            books.forEach { book ->
                val key = "$releaseId/paper-lines/$book"
                if (partShas.has(key)) keptShas.put(key, partShas.get(key))
            }
        }
        json.put("partShas", keptShas)
        return json.toString().toByteArray()
    }

    private companion object {
        /** Paths from which a student overlay's own files may be read. */
        val OVERLAY_FILE = Regex("^paper-lines/[A-Za-z0-9._-]+\\.json$")
    }
}
