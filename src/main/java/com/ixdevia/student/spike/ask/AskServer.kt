/*
 * Fetches the server's capabilities document over HTTP and copies the result into the shared
 * AskCapability fields. check is the entry point: it skips the call if the last success is recent
 * enough, otherwise launches a background job that calls capabilities under a mutex so that only
 * one refresh runs at a time. capabilities maps every failure to an ApiException subtype, which
 * check turns into defaults. lastOk is the only state kept here.
 */
package com.ixdevia.student.spike.ask

import com.ixdevia.student.spike.delivery.StudentApi
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Refreshes [AskCapability] from the server capabilities resource.
 */
object AskServer {
    /**
     * Largest reply body accepted, in bytes, for success and error bodies alike.
     */
    private const val MAX_REPLY_BYTES = 16384
    const val PATH = "/api/student/v1/capabilities"
    const val RECHECK_MS = 60_000L
    const val SHEET_RECHECK_MS = 30_000L

    /**
     * The SupervisorJob keeps one failed refresh from cancelling the scope for later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val mutex = Mutex()

    /**
     * System.nanoTime of the last successful fetch; 0 means no success yet or the last attempt
     * failed.
     */
    @Volatile
    private var lastOk: Long = 0

    fun check(maxAgeMs: Long = 0) {
        if (fresh(maxAgeMs)) return
        scope.launch {
            mutex.withLock {
                // Checked again under the lock, so callers queued behind a refresh that just
                // succeeded return without a second request.
                if (fresh(maxAgeMs)) return@launch
                val caps = runCatching { capabilities(StudentApi.baseUrl) }
                // A failure resets lastOk to 0 so the next check fetches again; enabled, policy,
                // features, insights and scenes fall back to defaults, while resources keep their
                // last value.
                lastOk = if (caps.getOrNull() != null) System.nanoTime() else 0L
                AskCapability.enabled = caps.getOrNull()?.ask == true
                AskCapability.policy = caps.getOrNull()?.policy ?: AskPolicy.NONE
                AskCapability.features = caps.getOrNull()?.features ?: emptySet()
                AskCapability.insights = caps.getOrNull()?.insights ?: AskInsightsCap.NONE
                AskCapability.scenes = caps.getOrNull()?.scenes ?: AskScenesCap.NONE
                caps.getOrNull()?.let { AskCapability.resources = it.resources }
                AskCapability.unreachable = caps.exceptionOrNull() is ApiException.Offline
                // Remember the insights-1 feature only after a successful fetch.
                caps.getOrNull()?.let {
                    runCatching {
                        AskInsightsGate.remember(it.features.contains("insights-1"))
                    }
                }
            }
        }
    }

    /**
     * Freshness applies only when maxAgeMs is positive; for example, a success 2,000,000,000 ns
     * ago gives 2000 ms, which is fresh for 60000 but not for 1500.
     */
    private fun fresh(maxAgeMs: Long): Boolean {
        val last = lastOk
        return maxAgeMs > 0 && last != 0L &&
            (System.nanoTime() - last) / 1_000_000 < maxAgeMs
    }

    @Throws(ApiException.Disabled::class, ApiException.Invalid::class)
    suspend fun capabilities(baseUrl: String): Capabilities {
        // Only base URLs that StudentApi allows are contacted.
        if (!StudentApi.isAllowedBaseUrl(baseUrl)) throw ApiException.Disabled()
        val payload = runInterruptible(Dispatchers.IO) {
            val conn = try {
                URI("$baseUrl$PATH").toURL().openConnection() as HttpURLConnection
            } catch (e: Exception) {
                throw ApiException.Offline()
            }
            try {
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000
                conn.readTimeout = 15000
                conn.instanceFollowRedirects = false
                conn.useCaches = false
                conn.setRequestProperty("Accept", "application/json")
                // Ask for an unencoded body so the size cap applies to it as sent.
                conn.setRequestProperty("Accept-Encoding", "identity")
                conn.setRequestProperty("X-Correlation-ID", UUID.randomUUID().toString())
                val code = conn.responseCode
                val success = code in 200..299
                // For error codes errorStream may be null, which leaves body null.
                val stream = if (success) conn.inputStream else conn.errorStream
                val body = stream?.use { input ->
                    val out = ByteArrayOutputStream()
                    val buf = ByteArray(4096)
                    while (true) {
                        val read = input.read(buf)
                        if (read < 0) break
                        // Checked before writing, so with 16000 bytes held and 4096 read the total
                        // 20096 exceeds 16384 and the reply is rejected.
                        if (out.size() + read > MAX_REPLY_BYTES) throw ApiException.Invalid()
                        out.write(buf, 0, read)
                    }
                    String(out.toByteArray(), Charsets.UTF_8)
                }
                // The error body, possibly null, is handed to AskAiJson.problemCode to extract a
                // problem code.
                if (!success) throw ApiException.Http(code, AskAiJson.problemCode(body))
                // A successful response must carry a JSON body.
                val mime = conn.contentType?.substringBefore(';')?.trim()
                if (mime != "application/json" || body == null) throw ApiException.Invalid()
                body
            } catch (e: ApiException) {
                throw e
            } catch (e: IOException) {
                throw ApiException.Offline()
            } catch (e: Exception) {
                throw ApiException.Invalid()
            } finally {
                conn.disconnect()
            }
        }
        return CapabilitiesJson.parse(payload)
    }
}
