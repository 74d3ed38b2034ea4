/*
 * Checks the content library's install path: the parts of one paper are downloaded and verified
 * against their pinned shas, and the installed state is recorded. Parts come either from a
 * throwaway HTTP server on the loopback address or from LocalSource, which reads the stubs/content
 * tree straight from disk. entries() builds the catalogue rows from the release file, and each row
 * carries the sha it is pinned to. The tests then check encryption at rest, refusal of mismatched
 * bytes, and chapter blocking per book. They also check that removals are remembered.
 */
package com.ixdevia.student.spike.delivery

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.ixdevia.student.spike.book.PaperDownloader
import com.ixdevia.student.spike.learn.bookdata.CanonJson
import com.ixdevia.student.spike.learn.bookdata.ChapterKey
import com.ixdevia.student.spike.learn.bookdata.ChapterPinStatus
import com.ixdevia.student.spike.learn.bookdata.ContentContract
import com.ixdevia.student.spike.learn.index.LearnIndexContract
import com.ixdevia.student.spike.learn.store.LearningGraph
import com.ixdevia.student.spike.stubs.AndroidKeyStoreStandIn
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContentLibraryTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Runs before every test, including those that build their own ContentLibrary over plain
     * files.
     */
    @Before
    fun keystore() = AndroidKeyStoreStandIn.install()

    @Test
    fun aPaperInstalledFromALocalServerIsKeptEncryptedAndLoadedByTheRepository() = runBlocking {
        // The content set served over HTTP on this machine; the app is pointed at it by its setting.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The path after the prefix is split into at most four parts, so the last keeps its
        // slashes: "releases/R/x/paper-core/topic-map-1.json" gives route[1] = "R" and route[3] =
        // "paper-core/topic-map-1.json". Any path under "indexes" serves the one learn index.
        server.createContext("/api/student/v2/") { exchange ->
            val route = exchange.requestURI.path.removePrefix("/api/student/v2/").split('/', limit = 4)
            val file = when {
                route[0] == "indexes" -> File(ROOT, "indexes/learn-index.json")
                route.getOrNull(2) == "manifest" -> File(ROOT, "releases/${route[1]}/release.json")
                else -> File(ROOT, "releases/${route[1]}/${route.getOrNull(3)}")
            }
            // A missing file gets a 404 with length -1, which HttpExchange takes to mean no body;
            // a found file is sent with its exact length.
            val body = file.takeIf { it.isFile }?.readBytes()
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { out -> body?.let(out::write) }
        }
        server.start()
        // Port 0 lets the system pick a free port, which is read back here so that
        // StudentContent.http() is sent to this server.
        System.setProperty(StudentApi.URL_PROPERTY, "http://127.0.0.1:${server.address.port}")
        val library = StudentContent.library(app)
        // The finally block clears the property and stops the server even when run throws, so
        // later tests never reach a dead address.
        val outcome = try {
            PaperDownloader(library, StudentContent.http()).run(PAPER, entries(), false, {}, {})
        } finally {
            System.clearProperty(StudentApi.URL_PROPERTY)
            server.stop(0)
        }
        assertNull(outcome.failure)
        assertEquals(2, outcome.installed)
        // Kept encrypted: the installed topic map is not the delivered bytes, but reads back as them.
        val dir = library.installed().first { it.entry.kind == PartKind.PAPER_CORE }.directory
        val kept = File(dir, TOPIC_MAP)
        assertFalse(kept.readBytes().contentEquals(File(RELEASE, TOPIC_MAP).readBytes()))
        // fileStore.read turns the kept bytes back into the delivered ones, so the files differ on
        // disk only.
        assertTrue(library.fileStore.read(kept).contentEquals(File(RELEASE, TOPIC_MAP).readBytes()))

        val repository = LearningGraph.repository(app)
        // The repository is reloaded so that it reads the parts installed above, not content it
        // loaded earlier.
        repository.reloadContent()
        val snapshot = repository.snapshot.value!!
        assertNull(snapshot.error)
        assertEquals(listOf(PAPER), snapshot.papers.map { it.paper.paperId })
        assertEquals(setOf(ChapterPinStatus.OK), snapshot.papers.single().pins.values.toSet())
    }

    @Test
    fun aPartWhoseBytesDoNotMatchTheirPinIsRefused() = runBlocking {
        // Each test that builds its own library gives it a separate directory under filesDir and
        // plain file storage, so no state carries over between tests.
        val library = ContentLibrary(File(app.filesDir, "refused"), ContentPolicy.STUDENT, PLAIN)
        // Serving "{}" in place of the vocabulary file changes that part's bytes, so its sha no
        // longer matches the pin in entries().
        val source = LocalSource(changed = mapOf("paper-core/vocab-1.json" to "{}".toByteArray()))
        val outcome = PaperDownloader(library, source).run(PAPER, entries(), true, {}, {})
        assertEquals(InstallFailure.Rejected, outcome.failure?.failure)
        assertTrue(outcome.failure!!.hadPrevious)
        // The paper core is refused as a whole, so none of its files or its chapters are
        // installed.
        assertTrue(library.installed().isEmpty())
    }

    @Test
    fun aRefusedChapterBlocksOnlyItsBook() = runBlocking {
        val library = ContentLibrary(File(app.filesDir, "blocked"), ContentPolicy.STUDENT, PLAIN)
        val chapter = release().entries.first { it.part == "book-chapter" }.path
        // Three zero bytes stand in for the first book-chapter path, so only that chapter fails
        // its pin; the download still succeeds and reports that chapter's book as blocked.
        val outcome = PaperDownloader(library, LocalSource(mapOf(chapter to ByteArray(3)))).run(PAPER, entries(), false, {}, {})
        assertNull(outcome.failure)
        assertEquals(setOf(BOOK), outcome.blockedBooks)
        // The paper's other book installs its chapter.
        assertEquals(setOf("phy1-alt"), library.installed().filter { it.entry.kind == PartKind.BOOK_CHAPTER }.map { it.entry.identity.bookId }.toSet())
    }

    @Test
    fun removalsDeleteThePartsAndAreRememberedUntilReinstalled() = runBlocking {
        val library = ContentLibrary(File(app.filesDir, "removed"), ContentPolicy.STUDENT, PLAIN)
        PaperDownloader(library, LocalSource()).run(PAPER, entries(), false, {}, {})
        val c02 = ChapterKey(BOOK, "2026", "c02")
        // Removing one chapter adds it to deletedChapters, drops it from the release's chapter
        // shas and makes its file unreadable, while the rest of the paper stays installed.
        library.removeChapter(c02)
        assertEquals(listOf(c02), library.state().deletedChapters)
        assertFalse(c02 in library.chapterShas(release().releaseId))
        assertNull(library.files("${release().releaseId}/paper-core").read("book-chapter/phy1-proj/2026/c02/book-content-1.json"))
        library.removePaper(PAPER)
        assertTrue(library.installed().isEmpty())
        assertEquals(listOf(PAPER), library.state().deletedPapers)
        // Installing any part of the paper again takes the paper off the deleted list.
        library.install(entries().first(), LocalSource())
        assertTrue(library.state().deletedPapers.isEmpty())
    }

    /** A delivery source over the content set in this repository: the release, its index and parts. */
    private class LocalSource(private val changed: Map<String, ByteArray> = emptyMap()) : PartSource {
        override suspend fun manifest(releaseId: String) = read(File(ROOT, "releases/$releaseId/release.json"))
        override suspend fun file(releaseId: String, path: String) =
            changed[path] ?: read(File(ROOT, "releases/$releaseId/$path"))
        override suspend fun index(indexId: String) = read(File(ROOT, "indexes/learn-index.json"))
        /**
         * Every config id is served the one config release in the tree.
         */
        override suspend fun configManifest(id: String) = read(File(ROOT, "config/config-release.json"))
        override suspend fun configFile(id: String, part: String) = read(File(ROOT, "config/$part"))
        private fun read(f: File) = if (f.isFile) f.readBytes() else throw ContentHttpException(false, 404)
    }

    private fun release() = com.ixdevia.student.spike.learn.bookdata.ReleaseDoc.parse(File(RELEASE, "release.json").readBytes())

    /** The catalogue rows of the paper: its core, its learn index and its chapters, pinned as the catalogue pins them. */
    private fun entries(): List<CatalogueEntry> {
        val release = release()
        // Part shas are taken from the release file, keyed by part id; getValue throws if the
        // release lacks a part built below.
        val shas = ContentContract.partShas(File(RELEASE, "release.json").readBytes())
        val index = File(ROOT, "indexes/learn-index.json").readBytes()
        // The helper fixes the catalogue fields that the tests do not vary, so each row differs
        // only in kind, part id, sha, identity and learn index id.
        fun entry(kind: PartKind, partId: String, sha: String, identity: PartIdentity, indexId: String? = null) =
            CatalogueEntry(partId, kind, release.releaseId, partId, "preview", identity, sha, 1, 1, emptyList(), null,
                "published", indexId, null)
        val paper = PartIdentity("physics", PAPER, null, null, null)
        // Chapters are taken once each from the release entries that have one, giving ids such as
        // "<release>/book-chapter/<book>/<edition>/<chapter>".
        val chapters = release.entries.mapNotNull { it.chapter }.distinct().map { c ->
            val partId = "${release.releaseId}/book-chapter/${c.bookId}/${c.editionId}/${c.bookChapterId}"
            entry(PartKind.BOOK_CHAPTER, partId, shas.getValue(partId), PartIdentity("physics", PAPER, c.bookId, c.editionId, c.bookChapterId))
        }
        return listOf(
            entry(PartKind.PAPER_CORE, "${release.releaseId}/paper-core", shas.getValue("${release.releaseId}/paper-core"), paper),
            entry(PartKind.LEARN_INDEX, "${release.releaseId}/learn-index", CanonJson.sha256Hex(index), paper,
                LearnIndexContract.parse(index).indexId),
        ) + chapters
    }

    private companion object {
        const val PAPER = "physics-1"
        const val BOOK = "phy1-proj"
        const val TOPIC_MAP = "paper-core/topic-map-1.json"
        /**
         * The path is relative to the working directory the tests run from.
         */
        val ROOT = File("stubs/content")
        val RELEASE = File(ROOT, "releases/rel-physics-1-p1")
        val PLAIN = com.ixdevia.student.spike.learn.store.PlainContentFiles
    }
}
