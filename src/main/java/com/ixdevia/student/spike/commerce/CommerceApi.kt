/*
 * Sends one JSON request to a commerce path under the student API base URL and returns the parsed
 * body. Transport and format failures throw IOException with a short code, and a JSON response
 * outside 200..299 throws CommerceError with that body's code. DeviceAttest wraps the call so that
 * callers get a Result instead of an exception.
 */
package com.ixdevia.student.spike.commerce

import com.ixdevia.student.spike.delivery.StudentApi
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject
import android.content.Context

internal fun commerceApi(path: String, method: String, body: JSONObject?): JSONObject {
    // No connection is opened when the base URL fails the StudentApi check.
    if (!StudentApi.isAllowedBaseUrl(StudentApi.baseUrl)) throw IOException("COMMERCE_UNAVAILABLE")
    val url = StudentApi.baseUrl + "/api/student/v2/commerce" + path
    val connection = URI(url).toURL().openConnection() as HttpURLConnection
    try {
        connection.requestMethod = method
        connection.connectTimeout = 5_000
        // Connecting may take up to 5 s, but reading may wait up to 65 s.
        connection.readTimeout = 65_000
        // A 3xx reply is not followed, so it takes the error path below.
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        connection.setRequestProperty("Accept", "application/json")
        // Each call gets a fresh correlation id.
        connection.setRequestProperty("X-Correlation-ID", UUID.randomUUID().toString())
        // These headers are set after the fixed ones, so a header with the same name replaces the
        // earlier value.
        for ((name, value) in CommerceGraph.headers()) {
            connection.setRequestProperty(name, value)
        }
        if (body != null) {
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.doOutput = true
            val bytes = body.toString().toByteArray(Charsets.UTF_8)
            // The length is the UTF-8 byte count, not the character count; for example, "é" is one
            // character but 2 bytes.
            connection.setFixedLengthStreamingMode(bytes.size)
            connection.outputStream.use { it.write(bytes) }
        }
        val status = connection.responseCode
        // Only the error stream is checked for null, because the elvis binds to the else branch
        // alone.
        val source = if (status in 200..299) connection.inputStream else connection.errorStream
            ?: throw IOException("COMMERCE_UNAVAILABLE")
        val output = ByteArrayOutputStream()
        source.use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // Response bodies larger than 4 MiB are rejected.
                if (output.size() + read > 4 shl 20) throw IOException("COMMERCE_INVALID")
                output.write(buffer, 0, read)
            }
        }
        // Error bodies are parsed here too, so a non-JSON error body throws COMMERCE_INVALID, not
        // CommerceError.
        val json = try {
            JSONObject(output.toString(Charsets.UTF_8.name()))
        } catch (e: JSONException) {
            throw IOException("COMMERCE_INVALID")
        }
        // A JSON error body without a "code" field gives an empty code.
        if (status !in 200..299) throw CommerceGraph.CommerceError(json.optString("code"))
        return json
    } finally {
        // This runs on every path, including the throws above.
        connection.disconnect()
    }
}

/**
 * The commerce transport: one request through [commerceApi], which sends the install's device
 * [headers], and its outcome as a [Result] instead of an exception.
 */
internal class DeviceAttest(private val context: Context, private val headers: Map<String, String>) {
    /** [error] is the server's error code, [code] what failed; [body] is set when [ok]. */
    class Result(val ok: Boolean, val code: String, val error: String?, val body: JSONObject?)

    fun request(path: String, method: String, body: JSONObject?, now: Long): Result =
        try {
            Result(true, "OK", null, commerceApi(path, method, body))
        } catch (e: CommerceGraph.CommerceError) {
            // Result.code takes the exception's message, or an empty string, and Result.error
            // takes its code.
            Result(false, e.message.orEmpty(), e.code, null)
        } catch (e: IOException) {
            // Other exception types are not caught and reach the caller.
            Result(false, e.message ?: "COMMERCE_UNAVAILABLE", null, null)
        }
}
