/*
 * Runs the app's real delivery jobs against the StudentServer stub from stubs/. Before each test a
 * fresh server is started and StudentApi's URL property points at it; after each test both are
 * undone. The first test covers the catalogue's etag, installing the offered parts, the config
 * release and a cover download. The second checks that reports are acknowledged when first sent
 * and again when resent.
 */
package com.ixdevia.student.spike.delivery

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.ixdevia.student.spike.book.DisplayExtras
import com.ixdevia.student.spike.book.PaperDownloader
import com.ixdevia.student.spike.learn.store.Report
import com.ixdevia.student.spike.learn.store.ReportTarget
import com.ixdevia.student.spike.stubs.AndroidKeyStoreStandIn
import com.ixdevia.student.spike.stubs.StudentServer
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's delivery jobs against the local server replacement in stubs/, reached through the server setting. */
@RunWith(RobolectricTestRunner::class)
class LocalServerTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var server: StudentServer

    @Before
    fun start() {
        AndroidKeyStoreStandIn.install()
        server = StudentServer.start()
        System.setProperty(StudentApi.URL_PROPERTY, server.baseUrl)
    }

    /**
     * The property is cleared before the server stops, so nothing is left pointing at a closed
     * port.
     */
    @After
    fun stop() {
        System.clearProperty(StudentApi.URL_PROPERTY)
        server.stop()
    }

    @Test
    fun theCatalogueOffersThePaperWhichInstallsWithItsConfigAndCover() = runBlocking {
        val http = StudentContent.http()
        // catalogue returns the bytes with their etag; passing that etag back yields null bytes
        // and the same etag.
        val (bytes, etag) = http.catalogue(null)
        // An unchanged catalogue is not sent again.
        assertEquals(null to etag, http.catalogue(etag))
        val catalogue = CatalogueV2Parser.parse(bytes!!)
        val paperId = catalogue.display.papers.single().first
        val library = StudentContent.library(app)
        // Only the catalogue rows that the policy lists and that belong to the one paper are
        // offered and installed.
        val offered = library.policy.listed(catalogue).filter { it.identity.paperId == paperId }
        val outcome = PaperDownloader(library, http).run(paperId, offered, false, {}, {})

        assertNull(outcome.failure)
        assertEquals(offered.map { it.partId }.toSet(), library.installed().map { it.entry.partId }.toSet())
        assertEquals(listOf(paperId), PaperLoader(library).load().map { it.paper.paperId })
        val config = offered.single { it.kind == PartKind.CONFIG }
        // Installing the config part changes which config release ConfigRegistry reports.
        assertEquals(config.configReleaseId, ConfigRegistry(app).config().configReleaseId)
        val cover = DisplayExtras.parse(bytes).cover(catalogue.display.books.first().bookId, null)!!
        // The cover is fetched by its sha256 through http::cover; download returns true when it
        // succeeds.
        assertTrue(CoverStore.get(app).download(cover.sha256, http::cover))
    }

    @Test
    fun aReportIsAcknowledgedAndStillCountsAsSentWhenSentAgain() = runBlocking {
        // A random report id keeps each run's report distinct on the server.
        val report = Report(
            UUID.randomUUID().toString(), 1_790_000_000_000, "0.29.5", server.content.releaseId, server.content.indexId,
            "text", ReportTarget.line("phy1-proj.2026.p01", 1, "s-EQ44YM6X"), "reader", null, "queued",
        )
        // sendReports returns the ids of the reports the server acknowledged.
        assertEquals(listOf(report.reportId), StudentContent.http().sendReports(listOf(report)))
        // The server answers a resent report as a duplicate, which the app counts as acknowledged.
        assertEquals(listOf(report.reportId), StudentContent.http().sendReports(listOf(report)))
    }
}
