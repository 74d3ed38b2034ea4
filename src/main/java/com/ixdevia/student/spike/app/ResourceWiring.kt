/*
 * Installs function-valued hooks on the content, resource and commerce objects, then starts
 * background migrations on their own scope. start runs its wiring at most once per process: every
 * hook and the fetch and media adapters are assigned before CommerceGraph.attach and
 * ResourceDownloads.attach are called. The two adapters translate StudentContent HTTP results and
 * ContentHttpException into the types ResourceGraph and ResourceDownloads expect. The migrations
 * then run one after another on Dispatchers.IO.
 */
package com.ixdevia.student.spike.app

import android.content.Context
import android.util.Log
import com.ixdevia.student.spike.commerce.CommerceGraph
import com.ixdevia.student.spike.commerce.CommerceUi
import com.ixdevia.student.spike.delivery.ContentAccess
import com.ixdevia.student.spike.delivery.ContentHttpException
import com.ixdevia.student.spike.delivery.CoverStore
import com.ixdevia.student.spike.delivery.StudentApi
import com.ixdevia.student.spike.delivery.StudentContent
import com.ixdevia.student.spike.resources.Media
import com.ixdevia.student.spike.resources.MediaHttpException
import com.ixdevia.student.spike.resources.MediaResponse
import com.ixdevia.student.spike.resources.MediaTransport
import com.ixdevia.student.spike.resources.ResourceDownloads
import com.ixdevia.student.spike.resources.ResourceGraph
import com.ixdevia.student.spike.resources.ResourceMediaUrls
import com.ixdevia.student.spike.resources.ResourceUi
import com.ixdevia.student.spike.ui.BoialPlans
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Connects the commerce layer to the resources layer: access headers and
 * hooks, open guards, what may be kept, and how resource sets and media
 * are fetched. Then runs the local content migrations in the background.
 */
object ResourceWiring {

    /**
     * Set inside the lock before any wiring runs, so a second or concurrent call returns at once,
     * even while the first call is still assigning hooks.
     */
    @Volatile
    private var done = false

    fun start(app: Context) {
        synchronized(this) {
            if (done) return
            done = true
        }

        ContentAccess.headers = CommerceGraph::headers
        ContentAccess.beforeAsk = CommerceGraph::beforeAsk
        ContentAccess.afterAsk = CommerceGraph::afterAsk
        // Opening plans closes Resources before showing the commerce screen.
        BoialPlans.open = {
            ResourceUi.close()
            CommerceUi.open()
        }

        ResourceUi.beforeOpen = CommerceGraph::guard

        ResourceGraph.augment = CommerceGraph::augment
        ResourceGraph.keepMedia = CommerceGraph::retain
        // Resources are checked by both id and version, so a different version of the same id is
        // judged on its own.
        ResourceGraph.keepResource = { CommerceGraph.owns(it.id, it.version) }
        CommerceGraph.attach(app)

        ResourceGraph.http =
            object : ResourceGraph.Source {
                // A null body is reported as NotModified and any body as Body carrying the
                // returned tag; a 404 becomes None, and every other HTTP status is rethrown
                // unchanged.
                override suspend fun fetch(id: String, etag: String?): ResourceGraph.Fetch =
                    try {
                        val (bytes, tag) = StudentContent.http().resourceSet(id, etag)
                        if (bytes == null) {
                            ResourceGraph.Fetch.NotModified
                        } else {
                            ResourceGraph.Fetch.Body(bytes, tag)
                        }
                    } catch (e: ContentHttpException) {
                        // A set that does not exist (404) is empty, not broken.
                        if (e.status == 404) ResourceGraph.Fetch.None else throw e
                    }
            }

        ResourceDownloads.transport =
            object : MediaTransport {
                // The offset is passed straight to the media call, so the download can continue
                // from a byte position.
                override suspend fun open(id: String, offset: Long): MediaResponse {
                    try {
                        val response = StudentContent.http().media(id, offset)
                        return MediaResponse(
                            status = response.status,
                            total = response.total,
                            length = response.length,
                            input = response.input,
                            release = { response.close() },
                        )
                    } catch (transport: ContentHttpException) {
                        // A null status means no HTTP status was received, so it surfaces as an
                        // IOException; any received status, for example 503, becomes
                        // MediaHttpException(503).
                        val status = transport.status
                        throw if (status == null) {
                            IOException("unreachable")
                        } else {
                            MediaHttpException(status)
                        }
                    }
                }
            }

        // Stream URLs are only handed out for an allowed base URL.
        ResourceMediaUrls.stream = { mediaId ->
            if (StudentApi.isAllowedBaseUrl(StudentApi.baseUrl)) StudentContent.http().mediaUrl(mediaId) else null
        }

        ResourceDownloads.attach(app)

        // The scope is created here and not stored, and the returned Job is dropped, so nothing
        // outside this call can cancel the migrations; SupervisorJob keeps a failed child from
        // cancelling the scope.
        launchMigration(CoroutineScope(SupervisorJob() + Dispatchers.IO), app)
    }

    private fun launchMigration(scope: CoroutineScope, app: Context): Job =
        scope.launch {
            // Run strictly in list order, each awaited before the next starts.
            val migrations: List<suspend () -> Unit> =
                listOf(
                    { StudentContent.library(app).installed() },
                    { Media.attach(app).prepare() },
                    { ResourceGraph.protectCache(app) },
                    { CoverStore.get(app).prepare() },
                )
            for (migration in migrations) {
                // Cancellation is rethrown, not logged; any other failure
                // is logged and the next migration still runs.
                try {
                    migration()
                } catch (e: Exception) {
                    // Catching Exception would also catch coroutine cancellation, so it is
                    // rethrown here to let the coroutine stop.
                    if (e is CancellationException) throw e
                    // Only a fixed message is logged; the exception itself is not passed to Log.e.
                    Log.e("ContentProtection", "Local content protection unavailable")
                }
            }
        }
}
