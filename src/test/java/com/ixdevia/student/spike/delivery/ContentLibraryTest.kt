package com.ixdevia.student.spike.delivery

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.ixdevia.student.spike.book.PaperDownloader
import com.ixdevia.student.spike.learn.bookdata.CanonJson
import com.ixdevia.student.spike.learn.bookdata.ChapterPinStatus
import com.ixdevia.student.spike.learn.bookdata.ContentContract
import com.ixdevia.student.spike.learn.index.LearnIndexContract
import com.ixdevia.student.spike.learn.store.LearningGraph
import com.ixdevia.student.spike.stubs.AndroidKeyStoreStandIn
import java.io.File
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

    @Before
    fun keystore() = AndroidKeyStoreStandIn.install()

    @Test
    fun aPaperInstalledFromALocalSourceIsKeptEncryptedAndLoadedByTheRepository() = runBlocking {
        val library = StudentContent.library(app)
        val outcome = PaperDownloader(library, LocalSource()).run(PAPER, entries(), false, {}, {})
        assertNull(outcome.failure)
        assertEquals(1, outcome.installed)
        // Kept encrypted: the installed topic map is not the delivered bytes, but reads back as them.
        val dir = library.installed().first { it.entry.kind == PartKind.PAPER_CORE }.directory
        val kept = File(dir, TOPIC_MAP)
        assertFalse(kept.readBytes().contentEquals(File(RELEASE, TOPIC_MAP).readBytes()))
        assertTrue(library.fileStore.read(kept).contentEquals(File(RELEASE, TOPIC_MAP).readBytes()))

        val repository = LearningGraph.repository(app)
        repository.reloadContent()
        val snapshot = repository.snapshot.value!!
        assertNull(snapshot.error)
        assertEquals(listOf(PAPER), snapshot.papers.map { it.paper.paperId })
        assertEquals(setOf(ChapterPinStatus.OK), snapshot.papers.single().pins.values.toSet())
    }

    @Test
    fun aPartWhoseBytesDoNotMatchTheirPinIsRefused() = runBlocking {
        val library = ContentLibrary(File(app.filesDir, "refused"), ContentPolicy.STUDENT, PLAIN)
        val source = LocalSource(changed = mapOf("paper-core/vocab-1.json" to "{}".toByteArray()))
        val outcome = PaperDownloader(library, source).run(PAPER, entries(), true, {}, {})
        assertEquals(InstallFailure.Rejected, outcome.failure?.failure)
        assertTrue(outcome.failure!!.hadPrevious)
        assertTrue(library.installed().isEmpty())
    }

    @Test
    fun aRefusedChapterBlocksOnlyItsBook() = runBlocking {
        val library = ContentLibrary(File(app.filesDir, "blocked"), ContentPolicy.STUDENT, PLAIN)
        val chapter = release().entries.first { it.part == "book-chapter" }.path
        val outcome = PaperDownloader(library, LocalSource(mapOf(chapter to ByteArray(3)))).run(PAPER, entries(), false, {}, {})
        assertNull(outcome.failure)
        assertEquals(setOf(BOOK), outcome.blockedBooks)
        assertEquals(setOf(PartKind.PAPER_CORE, PartKind.LEARN_INDEX), library.installed().map { it.entry.kind }.toSet())
    }

    /** A delivery source over the content set in this repository: the release, its index and parts. */
    private class LocalSource(private val changed: Map<String, ByteArray> = emptyMap()) : PartSource {
        override suspend fun manifest(releaseId: String) = read(File(ROOT, "releases/$releaseId/release.json"))
        override suspend fun file(releaseId: String, path: String) =
            changed[path] ?: read(File(ROOT, "releases/$releaseId/$path"))
        override suspend fun index(indexId: String) = read(File(ROOT, "indexes/learn-index.json"))
        override suspend fun configManifest(id: String) = read(File(ROOT, "config/config-release.json"))
        override suspend fun configFile(id: String, part: String) = read(File(ROOT, "config/$part"))
        private fun read(f: File) = if (f.isFile) f.readBytes() else throw ContentHttpException(false, 404)
    }

    private fun release() = com.ixdevia.student.spike.learn.bookdata.ReleaseDoc.parse(File(RELEASE, "release.json").readBytes())

    /** The catalogue rows of the paper: its core, its learn index and its chapters, pinned as the catalogue pins them. */
    private fun entries(): List<CatalogueEntry> {
        val release = release()
        val shas = ContentContract.partShas(File(RELEASE, "release.json").readBytes())
        val index = File(ROOT, "indexes/learn-index.json").readBytes()
        fun entry(kind: PartKind, partId: String, sha: String, identity: PartIdentity, indexId: String? = null) =
            CatalogueEntry(partId, kind, release.releaseId, partId, "preview", identity, sha, 1, 1, emptyList(), null,
                "published", indexId, null)
        val paper = PartIdentity("physics", PAPER, null, null, null)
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
        val ROOT = File("stubs/content")
        val RELEASE = File(ROOT, "releases/rel-physics-1-p1")
        val PLAIN = com.ixdevia.student.spike.learn.store.PlainContentFiles
    }
}
