package com.ixdevia.student.spike.commerce

import android.content.Context
import java.io.IOException
import org.json.JSONObject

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
            Result(false, e.message.orEmpty(), e.code, null)
        } catch (e: IOException) {
            Result(false, e.message ?: "COMMERCE_UNAVAILABLE", null, null)
        }
}
