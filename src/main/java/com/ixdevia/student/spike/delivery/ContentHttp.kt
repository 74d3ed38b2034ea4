/*
 * Fetches and uploads Student API v2 data over HttpURLConnection, running each blocking call on
 * Dispatchers.IO. Every request is built by open, which sets the timeouts, turns off redirects and
 * caching, asks for an uncompressed body, adds a fresh correlation id and applies the extra
 * headers. Ids, hashes and paths pass the companion validators before they become part of a route.
 * Buffered bodies go through read with a byte cap chosen per route. Conditional GETs return null
 * bytes plus an etag on 304. Media is the exception: it returns an open stream whose MediaBody
 * owns the connection until it is closed.
 */
package com.ixdevia.student.spike.delivery

import com.ixdevia.student.spike.learn.store.Report
import com.ixdevia.student.spike.learn.store.ReportOutbox
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * Typed reader for the Student API v2 endpoints: an injected base address, explicit response caps
 * before bytes are buffered and a per-request correlation id.
 */
class ContentHttp(
  val baseUrl: String,
  private val headers: Map<String, String> = emptyMap(),
) : PartSource {
  /**
   * An empty baseUrl is accepted here, but open then refuses every request with
   * ContentHttpException(true).
   */
  init { require(baseUrl.isEmpty() || StudentApi.isAllowedBaseUrl(baseUrl)) { "Student API URL not allowed: '$baseUrl'" } }
  companion object {
    const val API = "/api/student/v2"
    /**
     * The shifts give 8 MiB here, 2 MiB for RESOURCE_SET_MAX and 64 MiB for FILE_MAX.
     */
    const val CATALOGUE_MAX = 8L shl 20
    const val RESOURCE_SET_MAX = 2L shl 20
    const val INSIGHTS_MAX = 512L * 1024
    const val ASK_REPLY_MAX = 256L * 1024
    const val FILE_MAX = 64L shl 20
    const val COVER_MAX = 256L * 1024
    const val ASK_EVENTS_MAX = 64 * 1024
    const val REPORTS_MAX = 64 * 1024

    private val ID = Regex("[A-Za-z0-9._-]{1,120}")
    private val PINNED = Regex("[0-9a-f]{64}")
    private val SEGMENT = Regex("[A-Za-z0-9._~@+-]{1,120}")

    /**
     * The regex allows dots, so "." and ".." are rejected explicitly; an id can therefore never
     * become a dot segment in the route.
     */
    private fun id(v: String): String { require(ID.matches(v) && v != "." && v != "..") { "bad id" }; return v }
    private fun hex(v: String): String { require(PINNED.matches(v)) { "bad sha256" }; return v }
    /**
     * For example, with prefix "li1:" the value must be "li1:" followed by exactly 64 lowercase
     * hex digits.
     */
    private fun pinned(v: String, prefix: String): String {
      require(v.startsWith(prefix) && PINNED.matches(v.removePrefix(prefix))) { "bad pinned id" }
      return v
    }
    private fun path(p: String): String {
      // Each slash-separated segment is checked on its own. Because the regex needs at least one
      // character, a leading, trailing or doubled slash fails, and "img/a.png" passes while "../x"
      // does not.
      p.split('/').forEach { s -> require(SEGMENT.matches(s) && s != "." && s != "..") { "bad path" } }
      return p
    }
  }

  suspend fun catalogue(etag: String?): Pair<ByteArray?, String?> = withContext(Dispatchers.IO) {
    val c = open("$API/catalogue", "GET", "application/json")
    etag?.let { c.setRequestProperty("If-None-Match", it) }
    try {
      val s = c.responseCode
      val tag = c.getHeaderField("ETag")
      when (s) {
        200 -> Pair(read(c, CATALOGUE_MAX), tag)
        // On 304 no body is read; the server's ETag is preferred, falling back to the caller's tag
        // so the cached value stays usable.
        304 -> Pair(null, tag ?: etag)
        else -> throw failure(s)
      }
    } catch (e: ContentHttpException) { throw e } catch (_: IOException) { throw ContentHttpException(true) } finally { c.disconnect() }
  }

  suspend fun resourceSet(paperId: String, etag: String?): Pair<ByteArray?, String?> = withContext(Dispatchers.IO) {
    val c = open("$API/resources/papers/${id(paperId)}", "GET", "application/json")
    etag?.let { c.setRequestProperty("If-None-Match", it) }
    try {
      val s = c.responseCode
      val tag = c.getHeaderField("ETag")
      when (s) {
        200 -> Pair(read(c, RESOURCE_SET_MAX), tag)
        304 -> Pair(null, tag ?: etag)
        else -> throw failure(s)
      }
    } catch (e: ContentHttpException) { throw e } catch (_: IOException) { throw ContentHttpException(true) } finally { c.disconnect() }
  }

  suspend fun cover(sha256: String): ByteArray = withContext(Dispatchers.IO) {
    val c = open("$API/covers/${hex(sha256)}", "GET", null)
    try {
      val s = c.responseCode
      if (s != 200) throw failure(s)
      read(c, COVER_MAX)
    } catch (e: ContentHttpException) { throw e } catch (_: IOException) { throw ContentHttpException(true) } finally { c.disconnect() }
  }

  /**
   * Range-capable media GET. The returned [MediaBody] streams its bytes and owns the connection.
   */
  class MediaBody(val status: Int, val total: Long, val length: Long, val input: InputStream, private val connection: HttpURLConnection) : Closeable {
    /**
     * runCatching makes sure disconnect still runs when closing the stream throws.
     */
    override fun close() { runCatching { input.close() }; connection.disconnect() }
  }

  /**
   * Unlike the other calls, a successful response is not disconnected here; the caller must close
   * the returned MediaBody.
   */
  suspend fun media(sha256: String, from: Long): MediaBody = withContext(Dispatchers.IO) {
    val c = open("$API/media/${hex(sha256)}", "GET", null)
    // This overrides the 15 s read timeout from open, because media bodies are long streams.
    c.readTimeout = 30_000
    // The quoted hash is sent as the If-Range validator. Under HTTP range semantics, a mismatch
    // makes the server send the full body with status 200 instead of a partial one.
    if (from > 0) { c.setRequestProperty("Range", "bytes=$from-"); c.setRequestProperty("If-Range", "\"$sha256\"") }
    try {
      val s = c.responseCode
      if (s != 200 && s != 206) { c.disconnect(); throw failure(s) }
      // For a 206 the total comes after the slash, so "bytes 100-999/1000" gives 1000; "*" or a
      // missing header gives -1. For a 200 it is the Content-Length, which is -1 when absent.
      val total = if (s == 206) c.getHeaderField("Content-Range")?.substringAfterLast('/')?.trim()?.toLongOrNull() ?: -1L else c.contentLengthLong
      MediaBody(s, total, c.contentLengthLong, c.inputStream, c)
    } catch (e: ContentHttpException) { throw e } catch (_: IOException) { c.disconnect(); throw ContentHttpException(true) }
  }

  /**
   * Builds the same media route as media() without opening a connection.
   */
  fun mediaUrl(sha256: String): String = "$baseUrl$API/media/${hex(sha256)}"

  /** Pilot event ingest. A raw JSON body, capped at 128 KiB. */
  suspend fun postPilotEvents(body: String): String = withContext(Dispatchers.IO) {
    val bytes = body.toByteArray(Charsets.UTF_8)
    // An oversized body fails here with IllegalArgumentException, not ContentHttpException.
    require(bytes.size <= 128 * 1024)
    val c = open("$API/pilot-events", "POST", "application/json")
    c.doOutput = true; c.setRequestProperty("Content-Type", "application/json"); c.setFixedLengthStreamingMode(bytes.size)
    try {
      c.outputStream.use { it.write(bytes) }
      val s = c.responseCode
      if (s != 200) throw failure(s)
      String(read(c, 16L * 1024), Charsets.UTF_8)
    } catch (e: ContentHttpException) { throw e } catch (_: IOException) { throw ContentHttpException(true) } finally { c.disconnect() }
  }

  /** Ask audit ingest. The body is capped before transport. */
  suspend fun postAskEvents(body: String): String = withContext(Dispatchers.IO) {
    val bytes = body.toByteArray(Charsets.UTF_8)
    // The 64 KiB cap counts UTF-8 bytes rather than characters, and it is checked before any
    // connection is opened.
    if (bytes.size > ASK_EVENTS_MAX) throw ContentHttpException(false, 413)
    val c = open("$API/ask-events", "POST", "application/json")
    c.doOutput = true; c.setRequestProperty("Content-Type", "application/json; charset=utf-8"); c.setFixedLengthStreamingMode(bytes.size)
    try {
      c.outputStream.use { it.write(bytes) }
      val status = c.responseCode
      if (status != 200) throw failure(status)
      String(read(c, ASK_REPLY_MAX), Charsets.UTF_8)
    } catch (e: ContentHttpException) { throw e } catch (_: IOException) { throw ContentHttpException(true) } finally { c.disconnect() }
  }

  /** In-book Ask suggestions for one chapter. */
  suspend fun askInsights(bookChapterId: String, etag: String?, install: String?): Pair<ByteArray?, String?> = withContext(Dispatchers.IO) {
    val c = open("$API/ask-insights/chapters/${id(bookChapterId)}", "GET", "application/json")
    etag?.let { c.setRequestProperty("If-None-Match", it) }
    // The install header is sent only when a value is given.
    install?.let { c.setRequestProperty("X-IxdeVia-Install", it) }
    try {
      val s = c.responseCode
      val tag = c.getHeaderField("ETag")
      when (s) {
        200 -> Pair(read(c, INSIGHTS_MAX), tag)
        304 -> Pair(null, tag ?: etag)
        else -> throw failure(s)
      }
    } catch (e: ContentHttpException) { throw e } catch (_: IOException) { throw ContentHttpException(true) } finally { c.disconnect() }
  }

  /** Batch-upload report envelopes (see [ReportOutbox]); returns the server-acknowledged ids. */
  suspend fun sendReports(reports: List<Report>): List<String> = withContext(Dispatchers.IO) {
    val accepted = ArrayList<String>()
    // Reports are uploaded in batches of at most 50.
    reports.chunked(50).forEach { batch ->
      val bytes = ("{\"reports\":[" + batch.joinToString(",") { ReportOutbox.encode(it) } + "]}")
        .toByteArray(Charsets.UTF_8)
      // An oversized batch is rejected before a request is made.
      if (bytes.size > REPORTS_MAX) throw ContentHttpException(false)
      val c = open("$API/reports", "POST", "application/json")
      c.doOutput = true
      c.setRequestProperty("Content-Type", "application/json")
      c.setFixedLengthStreamingMode(bytes.size)
      try {
        c.outputStream.use { it.write(bytes) }
        val status = c.responseCode
        if (status != 200) throw failure(status)
        val result = JSONObject(String(read(c, CATALOGUE_MAX), Charsets.UTF_8))
        // Ids the server reports as duplicates are returned alongside accepted ones, so both count
        // as acknowledged.
        listOf("accepted", "duplicates").forEach { key ->
          result.optJSONArray(key)?.let { ids -> for (i in 0 until ids.length()) accepted.add(ids.getString(i)) }
        }
      } catch (e: ContentHttpException) { throw e } catch (_: JSONException) {
        // A 200 reply whose body is not valid JSON is reported with the flag false and status 200.
        throw ContentHttpException(false, 200)
      } catch (_: IOException) { throw ContentHttpException(true) } finally { c.disconnect() }
    }
    accepted
  }

  override suspend fun manifest(releaseId: String): ByteArray = get("$API/releases/${id(releaseId)}/manifest", CATALOGUE_MAX)
  override suspend fun file(releaseId: String, path: String): ByteArray {
    // The ".student" suffix selects the student directory. For example, "r1.student" with
    // "a/b.json" requests releases/r1/student/a/b.json.
    val directory = if (releaseId.endsWith(".student")) "student" else "files"
    val cleaned = releaseId.removeSuffix(".student")
    return get("$API/releases/${id(cleaned)}/$directory/${path(path)}", FILE_MAX)
  }
  override suspend fun index(indexId: String): ByteArray {
    return get("$API/indexes/${pinned(indexId, "li1:")}", FILE_MAX)
  }

  /** Configuration manifest and files, addressed by pinned id. */
  override suspend fun configManifest(id: String): ByteArray {
    return get("$API/config/${pinned(id, "cr1:")}/manifest", CATALOGUE_MAX)
  }
  override suspend fun configFile(id: String, part: String): ByteArray {
    return get("$API/config/${pinned(id, "cr1:")}/files/${path(part)}", FILE_MAX)
  }

  private suspend fun get(route: String, max: Long): ByteArray = withContext(Dispatchers.IO) {
    val c = open(route, "GET", null)
    try {
      val s = c.responseCode
      if (s != 200) throw failure(s)
      read(c, max)
    } catch (e: ContentHttpException) { throw e } catch (_: IOException) { throw ContentHttpException(true) } finally { c.disconnect() }
  }

  private fun open(route: String, method: String, accept: String?): HttpURLConnection {
    // The flag is true here, the same flag that transport failures carry.
    if (baseUrl.isEmpty()) throw ContentHttpException(true)
    val c = URI(baseUrl + route).toURL().openConnection() as HttpURLConnection
    c.requestMethod = method
    c.connectTimeout = 5_000
    c.readTimeout = 15_000
    // Redirects are not followed, so a 3xx status reaches the callers and becomes a failure with
    // the flag false.
    c.instanceFollowRedirects = false
    c.useCaches = false
    accept?.let { c.setRequestProperty("Accept", it) }
    // Ask for an uncompressed body so the byte caps apply to what is actually buffered.
    c.setRequestProperty("Accept-Encoding", "identity")
    c.setRequestProperty("X-Correlation-ID", UUID.randomUUID().toString())
    // Constructor headers are applied first and ContentAccess headers after them. For the same
    // key, a later setRequestProperty replaces the earlier value, so ContentAccess wins, and
    // either can override Accept or the correlation id.
    headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
    ContentAccess.headers().forEach { (k, v) -> c.setRequestProperty(k, v) }
    return c
  }

  private fun read(c: HttpURLConnection, max: Long): ByteArray {
    // Refuse BEFORE allocating anything on an honest Content-Length ...
    if (c.contentLengthLong > max) throw ContentHttpException(false, c.responseCode)
    val out = ByteArrayOutputStream()
    // ... and still enforce the cap while reading: a server that omits or under-states the length
    // must not be able to make this process buffer without limit.
    c.inputStream.use { input ->
      val buf = ByteArray(16 * 1024)
      while (true) {
        val read = input.read(buf)
        if (read < 0) break
        out.write(buf, 0, read)
        // The check comes after each write, so at most one 16 KiB chunk beyond max is held before
        // the throw.
        if (out.size() > max) throw ContentHttpException(false, c.responseCode)
      }
    }
    val expected = c.contentLengthLong
    // A body shorter or longer than the declared Content-Length is treated as a transport failure
    // (flag true).
    if (expected >= 0 && out.size().toLong() != expected) throw ContentHttpException(true)
    return out.toByteArray()
  }

  /**
   * Server errors (5xx), 408 and 429 get true, the same flag I/O failures get; every other status
   * gets false.
   */
  private fun failure(status: Int): ContentHttpException =
    ContentHttpException(status in 500..599 || status == 408 || status == 429, status)
}
