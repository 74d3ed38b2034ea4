/*
 * Keeps student feedback in one JSON cache, stored in a file through ContentProtection. The cache
 * holds server records under "items" and queued requests under "pending", and it is published to a
 * StateFlow for the UI. Every change works on a copy and then calls save, which writes the file,
 * swaps the cache and republishes. submit only queues a request. refreshNow later posts each
 * unblocked request, moves the created record into items, marks rejected ones blocked, and then
 * pages the server list. attach must run first: it sets the context, loads the file and schedules
 * FeedbackSyncJob while unblocked requests remain. One Mutex serialises every read-modify-save.
 */
package com.ixdevia.student.spike.feedback

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.util.Base64
import com.ixdevia.student.spike.app.ContentProtection
import com.ixdevia.student.spike.commerce.CommerceGraph
import com.ixdevia.student.spike.delivery.StudentApi
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import android.app.job.JobParameters
import android.app.job.JobService
import kotlinx.coroutines.cancelChildren

internal object FeedbackGraph {
  private val mutex = Mutex()
  private val flow = MutableStateFlow(FeedbackState())
  val state: StateFlow<FeedbackState> = flow.asStateFlow()

  /**
   * Each "pending" entry wraps a "request" with "createdAt", plus optional "blocked",
   * "rejectedStatus" and "note". Only save and the load in attach replace the cache, so readers
   * see whole states.
   */
  private var cache = JSONObject().put("items", JSONArray()).put("pending", JSONArray())
  /**
   * Turns false when an existing file fails to load. save's check then throws and refreshNow
   * returns false, so the unreadable file is never overwritten.
   */
  private var readable = true
  private val local = FeedbackLocal()
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  private var refreshJob: Job? = null
  /**
   * Set only after a fully successful pass. It is volatile because refreshIfOld reads it outside
   * the mutex.
   */
  @Volatile private var lastRefresh = 0L

  internal suspend fun openDraft(where: FeedbackContext): FeedbackDraft = withContext(Dispatchers.IO) {
    mutex.withLock { local.open(cache, where) }
  }

  internal suspend fun saveDraft(where: FeedbackContext, token: String?, kind: String, text: String): Boolean =
    withContext(Dispatchers.IO) {
      mutex.withLock {
        try {
          // Working on a copy means a failing write or save leaves the cache unchanged.
          val next = copy()
          if (local.write(next, where, token, kind, text, System.currentTimeMillis())) { save(next); true } else false
        } catch (e: CancellationException) {
          // Rethrown so that cancelling the caller is not reported as a failed save.
          throw e
        } catch (e: Exception) {
          false
        }
      }
    }

  internal suspend fun markRead(id: String, visibleRevision: Long) = withContext(Dispatchers.IO) {
    mutex.withLock {
      val item = objects(cache.optJSONArray("items")).firstOrNull { it.optString("id") == id } ?: return@withLock
      val next = copy()
      // Passes the smaller of the revision the UI saw and the stored one (default 1). For example,
      // visible 7 against a stored 5 passes 5.
      local.seen(next, id, minOf(visibleRevision, item.optLong("revision", 1)))
      // If the save fails, the cache is not replaced, so the item's read state stays as it was.
      try { save(next) } catch (e: Exception) {}
    }
  }

  /**
   * Runs while the history is on screen: keeps the sent items and their replies fresh, one pass
   * whenever the last full pass is old.
   */
  suspend fun refreshWhileShown() {
    // Loops until the calling coroutine is cancelled; delay is where cancellation lands.
    while (true) {
      refreshIfOld()
      delay(30_000)
    }
  }

  fun refreshIfOld() {
    // With lastRefresh at 0 the first call always refreshes. Failed passes leave it unchanged, so
    // the next 30-second tick tries again.
    if (System.currentTimeMillis() - lastRefresh > 30_000) refresh()
  }

  private fun objects(from: JSONArray?): List<JSONObject> {
    if (from == null) return emptyList()
    return (0 until from.length()).mapNotNull { from.optJSONObject(it) }
  }

  /**
   * requireNotNull throws if attach has not set the context yet.
   */
  private fun file() = File(requireNotNull(app).noBackupFilesDir, "feedback/state").also { it.parentFile!!.mkdirs() }

  private var app: Context? = null
  suspend fun attach(context: Context) = withContext(Dispatchers.IO) {
    mutex.withLock {
      // Later calls return at once, so the file is loaded and the job scheduled only by the first
      // successful attach.
      if (app != null) return@withLock
      app = context.applicationContext
      CommerceGraph.attach(context)
      try {
        // Without a file the empty default cache stays. A read or parse error falls to the catch.
        if (file().exists()) cache = JSONObject(String(ContentProtection.files(requireNotNull(app)).read(file()), Charsets.UTF_8))
        publish()
      } catch (e: Exception) {
        readable = false
        flow.value = FeedbackState(message = "\u0986\u0997\u09c7\u09b0 \u09ae\u09a4\u09be\u09ae\u09a4 \u0996\u09c1\u09b2\u09a4\u09c7 \u09aa\u09be\u09b0\u09bf\u09a8\u09bf\u0964 \u0985\u09cd\u09af\u09be\u09aa \u0986\u09ac\u09be\u09b0 \u0996\u09cb\u09b2\u09cb\u0964")
      }
      // After a failed load the cache is still the empty default, so schedule finds nothing to
      // send.
      schedule()
    }
  }

  private fun save(next: JSONObject) {
    check(readable)
    ContentProtection.files(requireNotNull(app)).write(file(), next.toString().toByteArray(Charsets.UTF_8))
    cache = next
    // Publishing after the swap keeps the flow matching what was written.
    publish()
  }

  private fun copy() = JSONObject(cache.toString())

  private fun publish() {
    // Shows queued requests as items with status "pending" and the image data removed.
    // canDropImage is set only when the last rejection was 413 and an image is still attached.
    val pending = objects(cache.optJSONArray("pending")).map {
      val r = it.getJSONObject("request")
      val hasImage = r.has("imageBase64")
      JSONObject(r.toString()).put("id", r.getString("requestId")).put("createdAt", it.getString("createdAt"))
        .put("status", "pending").put("pending", true).put("blocked", it.optBoolean("blocked"))
        .put("hasImage", hasImage).put("canDropImage", it.optInt("rejectedStatus") == 413 && hasImage)
        .put("note", it.optString("note")).apply { remove("imageBase64") }
    }
    val current = flow.value
    // createdAt values are compared as plain strings.
    val items = (pending + objects(cache.optJSONArray("items"))).sortedByDescending { it.optString("createdAt") }
    // Only server items can be unread; pending entries never are.
    val unread = objects(cache.optJSONArray("items")).filter { local.unread(cache, it) }.map { it.getString("id") }.toSet()
    flow.value = current.copy(items = items, unreadIds = unread)
  }

  suspend fun submit(kind: String, where: FeedbackContext, text: String, image: ByteArray?, draftToken: String? = null): String? = withContext(Dispatchers.IO) {
    val requestId = mutex.withLock {
      try {
        // A failed require is caught below and gives the save-failure message. For example, "  hi
        // " trims to 2 characters and is rejected.
        require(text.trim().length in 5..1000)
        require(image == null || image.size <= 393_216)
        val next = copy(); val pending = next.getJSONArray("pending")
        // At most 10 queued requests; an 11th submit writes nothing, sets a message and returns
        // null.
        if (pending.length() < 10) {
          val id = UUID.randomUUID().toString().replace("-", "")
          val request = JSONObject().put("requestId", id).put("kind", kind).put("source", where.source)
            .put("text", text.trim()).put("context", where.json())
          // NO_WRAP keeps the encoded image on one line inside the JSON.
          image?.let { request.put("imageBase64", Base64.encodeToString(it, Base64.NO_WRAP)) }
          pending.put(JSONObject().put("request", request).put("createdAt", Instant.now().toString()))
          local.submitted(next, where, draftToken)
          save(next)
          // The draft is finished only after the request has been saved.
          local.finish(where, draftToken); flow.value = flow.value.copy(message = null); id
        } else {
          flow.value = flow.value.copy(message = "\u0986\u0997\u09c7\u09b0 \u09ae\u09a4\u09be\u09ae\u09a4\u0997\u09c1\u09b2\u09cb \u09aa\u09be\u09a0\u09bf\u09df\u09c7 \u09a4\u09be\u09b0\u09aa\u09b0 \u09a8\u09a4\u09c1\u09a8 \u09ae\u09a4\u09be\u09ae\u09a4 \u09a6\u09be\u0993\u0964")
          null
        }
      } catch (e: Exception) {
        flow.value = flow.value.copy(message = "\u09ab\u09cb\u09a8\u09c7 \u09b8\u09c7\u09ad \u09b9\u09df\u09a8\u09bf\u0964 \u09b2\u09c7\u0996\u09be\u099f\u09bf \u09b0\u09c7\u0996\u09c7 \u0986\u09ac\u09be\u09b0 \u099a\u09c7\u09b7\u09cd\u099f\u09be \u0995\u09b0\u09cb\u0964")
        null
      }
    }
    // Runs after the lock is released; the launched refreshNow waits for the mutex itself.
    if (requestId != null) { schedule(); refresh() }
    requestId
  }

  @Synchronized
  fun refresh() {
    // Does nothing before attach or while a pass is active; a call made during a pass is not
    // queued.
    if (app == null || refreshJob?.isActive == true) return
    refreshJob = scope.launch { refreshNow() }
  }

  suspend fun retry(id: String, withoutImage: Boolean = false) = withContext(Dispatchers.IO) {
    mutex.withLock {
    val next = copy(); val entry = objects(next.optJSONArray("pending")).firstOrNull { it.getJSONObject("request").optString("requestId") == id }
    if (entry != null) {
      // The image is dropped only when asked for and the last rejection was 413; otherwise the
      // request is resent unchanged.
      if (withoutImage && entry.optInt("rejectedStatus") == 413) entry.getJSONObject("request").remove("imageBase64")
      // Clearing blocked makes the entry eligible again for refreshNow and schedule. An unknown id
      // saves nothing but still schedules and refreshes.
      entry.remove("blocked"); entry.remove("note"); entry.remove("rejectedStatus"); save(next)
    }
    }
    schedule(); refresh()
  }

  suspend fun refreshNow(): Boolean = withContext(Dispatchers.IO) {
    mutex.withLock {
    // Returning false tells the job not to reschedule.
    if (!readable) return@withLock false
    flow.value = flow.value.copy(loading = true, message = null)
    try {
      // Iterates the pending list as it stood at the start. Each successful post saves at once, so
      // a later failure keeps the earlier sends.
      objects(cache.optJSONArray("pending")).filter { !it.optBoolean("blocked") }.forEach { item ->
        val request = item.getJSONObject("request")
        try {
          val created = api("", "POST", request); val next = copy()
          next.put("pending", JSONArray(objects(next.optJSONArray("pending")).filter { it.getJSONObject("request").getString("requestId") != request.getString("requestId") }))
          // The created record goes first, and any item with the same id is removed so a resend
          // does not duplicate it.
          next.put("items", JSONArray(listOf(created) + objects(next.optJSONArray("items")).filter { it.optString("id") != created.getString("id") }))
          save(next)
        } catch (http: FeedbackHttp) {
          // Other statuses, such as 500, abort the whole pass; the entry stays unblocked and is
          // retried.
          if (http.status !in listOf(400, 409, 413, 422)) throw http
          val next = copy(); objects(next.optJSONArray("pending")).firstOrNull { it.getJSONObject("request").getString("requestId") == request.getString("requestId") }
            ?.apply { put("blocked", true); put("rejectedStatus", http.status); put("note", "\u09ae\u09a4\u09be\u09ae\u09a4\u099f\u09bf \u098f\u0996\u09a8 \u09aa\u09be\u09a0\u09be\u09a8\u09cb \u09af\u09be\u09df\u09a8\u09bf\u0964 \u0986\u09ac\u09be\u09b0 \u099a\u09c7\u09b7\u09cd\u099f\u09be \u0995\u09b0\u09cb\u0964") }
          save(next)
        }
      }
      val all = mutableListOf<JSONObject>(); var page = 1
      // Stops once the server's total is reached or after page 4. For example, a total of 250 at
      // 20 per page stops with 80 items.
      do { val response = api("?page=$page"); all += objects(response.optJSONArray("items")); page += 1 } while (all.size < response.optInt("total") && page <= 4)
      // Replaces items entirely with the fetched pages; pending is left as it is.
      save(copy().put("items", JSONArray(all)))
      lastRefresh = System.currentTimeMillis()
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      // On failure the last cached items stay on screen.
      flow.value = flow.value.copy(message = "\u09b8\u0982\u09af\u09cb\u0997 \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u099a\u09cd\u099b\u09c7 \u09a8\u09be\u0964 \u09ab\u09cb\u09a8\u09c7 \u09a5\u09be\u0995\u09be \u09ae\u09a4\u09be\u09ae\u09a4\u0997\u09c1\u09b2\u09cb \u09a6\u09c7\u0996\u09be\u09a8\u09cb \u09b9\u099a\u09cd\u099b\u09c7\u0964")
    } finally {
      // Runs on cancellation too, so loading never sticks at true.
      flow.value = flow.value.copy(loading = false)
    }
    // True while unblocked requests remain; the job passes this to jobFinished as its reschedule
    // flag.
    objects(cache.optJSONArray("pending")).any { !it.optBoolean("blocked") }
    }
  }

  private fun schedule() {
    val app = app ?: return
    // No job is needed when every pending request is blocked or none exist.
    if (objects(cache.optJSONArray("pending")).none { !it.optBoolean("blocked") }) return
    runCatching {
      val scheduler = app.getSystemService(JobScheduler::class.java) ?: return
      // An already queued job is left alone, so its backoff is not restarted.
      if (scheduler.getPendingJob(8204) != null) return
      // The job persists across reboots, needs any network and backs off exponentially from 30
      // seconds.
      scheduler.schedule(JobInfo.Builder(8204, ComponentName(app, FeedbackSyncJob::class.java)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true).setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build())
    }
  }

  private suspend fun api(path: String, method: String = "GET", body: JSONObject? = null): JSONObject {
    // A disallowed base URL fails as a plain IOException, so refreshNow treats it as a connection
    // failure rather than a rejection.
    if (!StudentApi.isAllowedBaseUrl(StudentApi.baseUrl)) throw IOException()
    val headers = CommerceGraph.deviceHeaders()
    val connection = URI("${StudentApi.baseUrl}/api/student/v2/feedback$path").toURL().openConnection() as HttpURLConnection
    try {
      // Redirects are not followed, so any 3xx response becomes a FeedbackHttp below.
      connection.instanceFollowRedirects = false; connection.useCaches = false; connection.connectTimeout = 8_000; connection.readTimeout = 12_000; connection.requestMethod = method
      connection.setRequestProperty("Accept", "application/json"); for ((key, value) in headers) connection.setRequestProperty(key, value)
      if (body != null) {
        // A body over 552,960 bytes throws before connecting and ends up in the caller's general
        // catch.
        val bytes = body.toString().toByteArray(Charsets.UTF_8); require(bytes.size <= 552_960)
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8"); connection.doOutput = true; connection.setFixedLengthStreamingMode(bytes.size)
        connection.outputStream.use { it.write(bytes) }
      }
      val code = connection.responseCode
      if (code !in 200..299) throw FeedbackHttp(code)
      val output = ByteArrayOutputStream(); val buffer = ByteArray(8192)
      // Reads at most 1,048,576 bytes; anything larger throws IOException.
      connection.inputStream.use { input -> var read = input.read(buffer); while (read >= 0) { if (output.size() + read > 1_048_576) throw IOException(); output.write(buffer, 0, read); read = input.read(buffer) } }
      return JSONObject(output.toString(Charsets.UTF_8.name()))
    } finally { connection.disconnect() }
  }

  /**
   * Carries the HTTP status so refreshNow can tell rejections apart from other failures.
   */
  private class FeedbackHttp(val status: Int) : IOException()
}

/**
 * The job [FeedbackGraph] schedules (id 8204) while requests wait to be sent: one send pass,
 * retried with the job's backoff while unblocked requests remain.
 */
class FeedbackSyncJob : JobService() {
    /**
     * The job's own scope, so onStopJob can cancel just this work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onStartJob(params: JobParameters): Boolean {
        scope.launch {
            // attach loads the graph when the process was started only for the job; on later calls
            // it does nothing.
            FeedbackGraph.attach(applicationContext)
            jobFinished(params, FeedbackGraph.refreshNow())
        }
        // true tells the scheduler that work continues until jobFinished.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        // Cancels the running pass. Returning true asks the scheduler to run the job again.
        scope.coroutineContext.cancelChildren()
        return true
    }
}
