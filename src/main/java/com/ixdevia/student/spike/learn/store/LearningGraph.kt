package com.ixdevia.student.spike.learn.store

import android.content.Context
import com.ixdevia.student.spike.delivery.CatalogueV2Parser
import com.ixdevia.student.spike.delivery.ConfigRegistry
import com.ixdevia.student.spike.delivery.PaperRegistry
import com.ixdevia.student.spike.delivery.StudentContent
import com.ixdevia.student.spike.learn.course.ChapterStub
import com.ixdevia.student.spike.learn.engine.SystemLearningClock
import java.io.File

/**
 * The composition root for the learning layer. It assembles the learning stores
 * from the app context and exposes ONE memoised [LearningRepository] so every
 * caller shares the same instance.
 *
 * The persisted event log lives under [ROOT] (`filesDir/learning`).
 */
object LearningGraph {
    /** The event-log root under app-private storage. */
    const val ROOT = "learning"

    /**
     * Volatile lets the unlocked first read in repository() see a fully built instance published
     * by another thread.
     */
    @Volatile
    private var repo: LearningRepository? = null

    @Volatile
    private var profiles: ProfileStore? = null

    /** Test-only: when set, returned instead of the built repository. */
    @Volatile
    private var testRepo: LearningRepository? = null

    /** The single process-wide learning repository. Call repeatedly; it is built once. */
    fun repository(context: Context): LearningRepository =
        testRepo ?: repo ?: synchronized(this) {
            // Checked again under the lock so racing first callers build one repository; the
            // application context keeps no Activity alive.
            repo ?: create(context.applicationContext).also { repo = it }
        }

    /** Test-only hook; does nothing in this build. */
    fun overrideForTest(repository: LearningRepository) {
    }

    /** The single process-wide student profile store. */
    fun profileStore(context: Context): ProfileStore =
        profiles ?: synchronized(this) {
            // create() calls this while already holding the lock on this object; the monitor is
            // reentrant, so this does not deadlock, and the repository shares this same store.
            profiles ?: ProfileStore(context.applicationContext).also { profiles = it }
        }

    /**
     * The visible chapter set of the cached catalogue, after the library's policy
     * filter. Returns an empty list when there is no cached catalogue, or when
     * parsing or filtering it fails.
     */
    private suspend fun catalogueStubs(app: Context): List<ChapterStub> {
        // No cached catalogue means no parse attempt and an empty chapter list.
        val json = StudentContent.library(app).cachedCatalogue()?.first ?: return emptyList()
        return runCatching {
            StudentContent.library(app).policy.visible(CatalogueV2Parser.parse(json)).display.chapters
        }.getOrElse { emptyList() }
    }

    private fun create(app: Context): LearningRepository {
        // EventLog, SessionStore and ExamStore share this directory; the other stores take
        // filesDir directly.
        val learningRoot = File(app.filesDir, ROOT)
        // The repository reads the visible chapter set through this callback.
        val options = RepositoryOptions(stubs = { catalogueStubs(app) })
        return LearningRepository(
            eventLog = EventLog(learningRoot),
            profiles = profileStore(app),
            sessions = SessionStore(learningRoot),
            exams = ExamStore(learningRoot),
            clock = SystemLearningClock,
            options = options,
            paperSource = PaperRegistry(app),
            configSource = ConfigRegistry(app),
            outbox = ReportOutbox.forFilesDir(app.filesDir),
            anchors = AnchorStore.forFilesDir(app.filesDir),
            maps = MapStore.forFilesDir(
                app.filesDir,
                StudentContent.library(app).fileStore,
            )
        )
    }
}
