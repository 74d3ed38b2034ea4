/*
 * Installs course content through the same path the app uses and hands back the loaded repository.
 * It starts a temporary StudentServer and points StudentApi at it. It fetches and parses the
 * catalogue, takes its single paper, filters the library's listed offers to that paper and runs
 * PaperDownloader on them. The `finally` block always clears the URL property and stops the
 * server, even when the download fails. A caller that set its own URL must set it again
 * afterwards. The repository reload happens after the server is gone, so it reads only what was
 * installed.
 */
package com.ixdevia.student.spike.session

import android.content.Context
import com.ixdevia.student.spike.book.PaperDownloader
import com.ixdevia.student.spike.delivery.CatalogueV2Parser
import com.ixdevia.student.spike.delivery.StudentApi
import com.ixdevia.student.spike.delivery.StudentContent
import com.ixdevia.student.spike.learn.store.LearningGraph
import com.ixdevia.student.spike.learn.store.LearningRepository
import com.ixdevia.student.spike.stubs.AndroidKeyStoreStandIn
import com.ixdevia.student.spike.stubs.StudentServer
import kotlinx.coroutines.runBlocking

/**
 * The content set installed as the app installs it: the catalogue's paper fetched from the local
 * server in stubs/ (the app pointed at it by its server setting), then loaded by the repository.
 */
object StubContent {
    /**
     * runBlocking makes the whole install synchronous for the calling test.
     */
    fun install(app: Context): LearningRepository = runBlocking {
        AndroidKeyStoreStandIn.install()
        val server = StudentServer.start()
        System.setProperty(StudentApi.URL_PROPERTY, server.baseUrl)
        try {
            val http = StudentContent.http()
            // The catalogue call yields a pair whose first part is parsed here; `!!` throws if it
            // is null.
            val catalogue = CatalogueV2Parser.parse(http.catalogue(null).first!!)
            // `single` throws unless the catalogue lists exactly one paper.
            val paperId = catalogue.display.papers.single().first
            val library = StudentContent.library(app)
            val offered = library.policy.listed(catalogue).filter { it.identity.paperId == paperId }
            // `check` throws IllegalStateException if the download reports a failure, and the
            // `finally` block still runs.
            check(PaperDownloader(library, http).run(paperId, offered, false, {}, {}).failure == null)
        } finally {
            System.clearProperty(StudentApi.URL_PROPERTY)
            server.stop()
        }
        LearningGraph.repository(app).also { it.reloadContent() }
    }
}
