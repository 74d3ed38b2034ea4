/*
 * Records pilot usage events, stores each in a local PilotQueue, mirrors it to Firebase Analytics
 * and Crashlytics, and uploads stored events in batches. start must run first: it builds the queue
 * and Firebase clients, then completes `ready`, which sync waits on. Lifecycle and navigation
 * calls are launched on one single-thread dispatcher, so route, overlays, playing and session
 * change in order. Each of those calls runs checkpoint before changing labels, so elapsed time is
 * credited to the screen that was showing. emit labels and stores an event, then schedule books a
 * JobScheduler job. sync drains the queue with exponential retry, and the privacy flag gates every
 * step.
 */
package com.ixdevia.student.spike.app

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.ixdevia.student.spike.BuildConfig
import com.ixdevia.student.spike.delivery.StudentContent
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import kotlin.random.Random
import kotlin.ranges.coerceAtMost
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object PilotAnalytics {
    /**
     * Job id used to schedule, look up and cancel the upload job, so at most one is pending.
     */
    private const val JOB = 18241
    /**
     * One daemon thread runs all launched work in order and does not keep the process alive.
     */
    private val dispatcher = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "boial-pilot").apply { isDaemon = true }
    }.asCoroutineDispatcher()
    /**
     * SupervisorJob keeps one failed launch from cancelling the others; the handler only logs.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + dispatcher + CoroutineExceptionHandler { _, _ ->
            Log.e("PilotAnalytics", "Pilot operation unavailable")
        }
    )
    /**
     * Completed in start's finally block, even when setup fails; until start runs, sync suspends
     * here.
     */
    private val ready = CompletableDeferred<Unit>()
    /**
     * Taken with tryLock, so an overlapping sync returns at once instead of waiting.
     */
    private val sending = Mutex()
    internal val clock = PilotClock()

    internal var app: Context? = null
    internal var queue: PilotQueue? = null
    internal var firebase: FirebaseAnalytics? = null
    internal var crashes: FirebaseCrashlytics? = null
    /**
     * Volatile so a write on the dispatcher thread is seen by readers on other threads.
     */
    @Volatile
    internal var allowed = false
    internal var initialized = false
    /**
     * elapsedRealtime of the last pause; 0 means the app has not been paused yet.
     */
    internal var backgroundAt = 0L
    internal var session = UUID.randomUUID().toString()
    internal var route = "Book"
    internal var entity: String? = null
    /**
     * Insertion order decides which overlay labels events. Re-putting an existing key keeps its
     * old position.
     */
    internal val overlays = linkedMapOf<String, Pair<String, String?>>()
    internal var playing = false
    /**
     * Starts at 30 s, doubles on each failed upload and is capped at one hour. nextTryAt is the
     * elapsedRealtime before which an unforced sync skips uploading.
     */
    private var retryMs = 30_000L
    private var nextTryAt = 0L

    /**
     * Defaults to true when the preference has never been written.
     */
    fun enabled(context: Context): Boolean {
        return context.getSharedPreferences("pilot-privacy", Context.MODE_PRIVATE)
            .getBoolean("enabled", true)
    }

    fun start(context: Context) {
        // Only the first call gets past this guard; later calls return without effect.
        synchronized(this) {
            if (app != null) return
            app = context.applicationContext
        }
        scope.launch {
            val appContext = app ?: return@launch
            allowed = enabled(appContext)
            try {
                queue = PilotQueue(File(appContext.noBackupFilesDir, "pilot"), ContentProtection.files(appContext))
                // Firebase is used only if a FirebaseApp exists; otherwise both clients stay null
                // and every ?. call is skipped.
                if (FirebaseApp.getApps(appContext).isNotEmpty()) {
                    firebase = FirebaseAnalytics.getInstance(appContext)
                    crashes = FirebaseCrashlytics.getInstance()
                    // Ad consents are always denied; only analytics storage follows the flag.
                    firebase?.setConsent(
                        mapOf(
                            FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE to
                                if (allowed) FirebaseAnalytics.ConsentStatus.GRANTED else FirebaseAnalytics.ConsentStatus.DENIED,
                            FirebaseAnalytics.ConsentType.AD_STORAGE to FirebaseAnalytics.ConsentStatus.DENIED,
                            FirebaseAnalytics.ConsentType.AD_USER_DATA to FirebaseAnalytics.ConsentStatus.DENIED,
                            FirebaseAnalytics.ConsentType.AD_PERSONALIZATION to FirebaseAnalytics.ConsentStatus.DENIED
                        )
                    )
                    firebase?.setAnalyticsCollectionEnabled(allowed)
                    crashes?.setCrashlyticsCollectionEnabled(allowed)
                }
                if (!allowed) queue?.clear()
                // Set only after the queue is built, so emit drops events until then.
                initialized = true
                schedule()
            } catch (_: Exception) {
                Log.e("PilotAnalytics", "Pilot storage unavailable")
            } finally {
                ready.complete(Unit)
            }
        }
        // Every 30 s while in the foreground, this flushes pending engagement time and attempts an
        // upload; the loop lasts as long as the scope.
        scope.launch {
            while (true) {
                delay(30_000)
                if (initialized && allowed && clock.foreground) {
                    checkpoint()
                    sync()
                }
            }
        }
    }

    fun setEnabled(context: Context, value: Boolean) {
        // apply writes the preference asynchronously; the runtime state changes on the dispatcher.
        context.getSharedPreferences("pilot-privacy", Context.MODE_PRIVATE)
            .edit().putBoolean("enabled", value).apply()
        scope.launch {
            allowed = value
            firebase?.setAnalyticsCollectionEnabled(value)
            firebase?.setConsent(
                mapOf(
                    FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE to
                        if (value) FirebaseAnalytics.ConsentStatus.GRANTED else FirebaseAnalytics.ConsentStatus.DENIED
                )
            )
            crashes?.setCrashlyticsCollectionEnabled(value)
            // Disabling wipes local and Firebase data and cancels the pending upload job.
            if (!value) {
                queue?.clear()
                firebase?.resetAnalyticsData()
                crashes?.deleteUnsentReports()
                (app?.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler)?.cancel(JOB)
            } else {
                // The slice result is discarded, so no engagement event is emitted for the span
                // before enabling.
                clock.slice(SystemClock.elapsedRealtime(), false)
                clock.interact(SystemClock.elapsedRealtime())
                if (queue?.activated == false && clock.foreground) emit("activation", activation = true)
                if (clock.foreground) emit("screen_view")
                schedule()
            }
        }
    }

    /**
     * Does nothing unless the clock is in the background, so repeated resumes are harmless.
     * Examples: paused at 0 and resumed at 31 min starts a new session; resumed at 10 min keeps
     * the old one.
     */
    fun resume() = scope.launch {
        val now = SystemClock.elapsedRealtime()
        if (!clock.foreground) {
            // A new session starts after 30 minutes in the background.
            if (backgroundAt == 0L || now - backgroundAt >= 30 * 60_000L) {
                session = UUID.randomUUID().toString()
                emit("session_start")
            }
            clock.resume(now)
            if (queue?.activated == false) emit("activation", activation = true)
            emit("screen_view")
            // force skips the retry delay.
            sync(force = true)
        }
    }

    fun pause() = scope.launch {
        // Checkpoint before pausing the clock so the last foreground span is still emitted.
        checkpoint()
        clock.pause()
        playing = false
        backgroundAt = SystemClock.elapsedRealtime()
        schedule()
    }

    fun interact() = scope.launch { clock.interact(SystemClock.elapsedRealtime()) }

    fun screen(route: Route) = scope.launch {
        checkpoint()
        // Tabs are labelled by tab name and other routes by class simple name, so readerContent's
        // "BookReader" check matches Route.BookReader.
        this@PilotAnalytics.route = if (route is Route.Tab) route.tab.name else route.javaClass.simpleName
        entity = clean(
            when (route) {
                is Route.BookReader -> route.bookId
                is Route.Chapter -> route.chapterKey
                is Route.TopicBoard -> route.topicId
                is Route.ResourceLibrary -> route.chapterKey
                else -> null
            }
        )
        // While an overlay is open, no screen_view is emitted, since the overlay would label it
        // anyway.
        if (overlays.isEmpty() && clock.foreground) emit("screen_view")
    }

    fun overlay(key: String, screen: String, id: String? = null) = scope.launch {
        checkpoint()
        overlays[key] = screen to clean(id)
        // Emitted even in the background, unlike closeOverlay.
        emit("screen_view")
    }

    fun closeOverlay(key: String) = scope.launch {
        checkpoint()
        overlays.remove(key)
        playing = false
        if (clock.foreground) emit("screen_view")
    }

    fun mediaPlaying(value: Boolean) = scope.launch {
        checkpoint()
        playing = value
    }

    fun readerContent(book: String) = scope.launch {
        if (route == "BookReader") {
            checkpoint()
            entity = clean(book)
        }
    }

    fun action(screen: String, id: String? = null) = scope.launch {
        // The action is emitted before the interaction is recorded.
        emit("action", screen = screen, entity = clean(id))
        clock.interact(SystemClock.elapsedRealtime())
    }

    /**
     * Zero or negative slices emit nothing. For example, a 12_000 ms slice while playing emits
     * engagement and media_play, each with 12000.
     */
    internal fun checkpoint() {
        clock.slice(SystemClock.elapsedRealtime(), playing).takeIf { it > 0 }?.let { milliseconds ->
            emit("engagement", milliseconds)
            if (playing) emit("media_play", milliseconds)
        }
    }

    // Only short identifier-like values are kept; anything else is dropped.
    internal fun clean(value: String?) = value?.takeIf { it.matches(Regex("[A-Za-z0-9._:/#@-]{1,160}")) }

    private fun emit(
        name: String,
        ms: Long = 0,
        activation: Boolean = false,
        screen: String? = null,
        entity: String? = null
    ) {
        // Events are dropped silently when disabled or before setup finishes.
        if (!allowed || !initialized) return
        val target = queue ?: return
        // The top overlay wins over the route. For example, with overlay ("Quiz", null) open and
        // no id passed, the event gets screen "Quiz" and a JSON null entity.
        val selected = overlays.values.lastOrNull() ?: (route to this.entity)
        // A screen argument that fails clean falls back to the selected label.
        val labelledScreen = clean(screen) ?: selected.first
        val labelledEntity = entity ?: selected.second
        val event = JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("install", target.install)
            .put("session", session)
            .put("at", System.currentTimeMillis())
            .put("name", name)
            .put("screen", labelledScreen)
            .put("entity", labelledEntity ?: JSONObject.NULL)
            .put("durationMs", ms)
            .put("version", BuildConfig.VERSION_NAME)
            .put(
                "environment",
                if (Build.HARDWARE in setOf("ranchu", "goldfish")) "test" else "production"
            )
        // If saving fails, the event is not forwarded to Firebase either.
        try {
            target.add(event, activation)
        } catch (_: Exception) {
            Log.e("PilotAnalytics", "Pilot event could not be saved")
            return
        }
        // Only screen_view keeps its own name; other names get the pilot_ prefix.
        firebase?.logEvent(
            if (name == "screen_view") name else "pilot_$name",
            Bundle().apply {
                putString("screen_name", labelledScreen)
                labelledEntity?.let { putString("content_id", it) }
                if (ms > 0) putLong("duration_ms", ms)
            }
        )
        crashes?.setCustomKey("screen", labelledScreen)
        schedule()
    }

    internal fun schedule() {
        // A null queue does not stop scheduling, because null == 0 is false.
        if (!allowed || queue?.size == 0) return
        val context = app ?: return
        val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        if (scheduler.getPendingJob(JOB) != null) return
        // The job survives reboot, waits at least 5 s, and backs off from 30 s exponentially.
        scheduler.schedule(
            JobInfo.Builder(JOB, ComponentName(context, PilotSyncJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setMinimumLatency(5_000)
                .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .build()
        )
    }

    // Uploads up to 20 batches; returns true when events are still waiting to be sent.
    suspend fun sync(force: Boolean = false): Boolean {
        ready.await()
        if (!sending.tryLock()) return true
        try {
            if (!force && SystemClock.elapsedRealtime() < nextTryAt) return true
            // At most 20 batches go out per call.
            repeat(20) {
                val batch = withContext(dispatcher) {
                    val target = queue ?: return@withContext emptyList<JSONObject>()
                    if (!allowed) return@withContext emptyList<JSONObject>()
                    // A recorded loss is queued as its own event before the batch is taken.
                    if (target.takeLoss() > 0) emit("queue_loss")
                    target.batch(System.currentTimeMillis())
                }
                // An empty batch means nothing is waiting.
                if (batch.isEmpty()) return false
                val response = try {
                    withContext(Dispatchers.IO) {
                        StudentContent.http().postPilotEvents(
                            JSONObject().put("events", JSONArray(batch)).toString()
                        )
                    }
                } catch (exception: Exception) {
                    // Cancellation is rethrown so the coroutine still ends as cancelled.
                    if (exception is CancellationException) throw exception
                    // Example: with retryMs at 30_000, the next try comes 30–35 s later and
                    // retryMs becomes 60_000. After seven failures, 3_840_000 is capped to
                    // 3_600_000.
                    nextTryAt = SystemClock.elapsedRealtime() + retryMs + Random.nextLong(5_000)
                    retryMs = (retryMs * 2).coerceAtMost(60 * 60_000L)
                    return true
                }
                val acknowledged = try {
                    val array = JSONObject(response).getJSONArray("acknowledged")
                    (0 until array.length()).mapTo(mutableSetOf()) { array.getString(it) }
                } catch (_: Exception) {
                    // An unreadable response leaves the batch queued and the backoff unchanged.
                    return true
                }
                val expected = batch.map { it.getString("id") }.toSet()
                // The acknowledgement must be a non-empty subset of the sent ids; otherwise
                // nothing is removed.
                if (!expected.containsAll(acknowledged) || acknowledged.isEmpty()) return true
                // Only acknowledged ids are removed, so the unacknowledged rest of a batch stays
                // queued.
                withContext(dispatcher) { queue?.acknowledge(acknowledged) }
                retryMs = 30_000
                nextTryAt = 0
            }
            // After 20 batches, reports whether events remain.
            return withContext(dispatcher) { allowed && (queue?.size ?: 0) > 0 }
        } finally {
            sending.unlock()
        }
    }
}
