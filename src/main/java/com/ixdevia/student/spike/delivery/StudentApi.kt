package com.ixdevia.student.spike.delivery

import com.ixdevia.student.spike.BuildConfig
import java.net.URI

/** The delivery source the student app points at. */
object StudentApi {
    /** System property that points a run or a test at another server, such as one on this machine. */
    const val URL_PROPERTY = "student.api.url"

    /** The build's [BuildConfig.STUDENT_API_URL], unless [URL_PROPERTY] is set. */
    val baseUrl: String get() = System.getProperty(URL_PROPERTY) ?: BuildConfig.STUDENT_API_URL

    // Plain HTTP is only allowed with an explicit port on a local or private LAN host.
    fun isAllowedBaseUrl(value: String): Boolean = runCatching {
        // A malformed value makes URI throw; runCatching turns that into false.
        val uri = URI(value)
        val host = uri.host ?: return@runCatching false
        val rawPath = uri.rawPath
        // Only a bare scheme, host and port pass; any path, user info, query or fragment is
        // rejected.
        if (!rawPath.isNullOrEmpty() || uri.rawUserInfo != null || uri.rawQuery != null || uri.rawFragment != null) {
            return@runCatching false
        }
        when (uri.scheme) {
            "https" -> uri.port == -1 || uri.port in 1..65535
            "http" -> uri.port in 1..65535 && (host in LOCAL_HOSTS || isPrivateLanIpv4(host))
            else -> false
        }
    }.getOrDefault(false)

    fun isPrivateLanIpv4(host: String?): Boolean {
        if (host == null) return false
        val parts = host.split('.')
        if (parts.size != 4) return false
        // Empty parts, leading zeros and more than three digits are rejected, so "010" never
        // parses as 10.
        val octets = parts.map { part ->
            if (part.isEmpty() || part.length > 3 || (part.length > 1 && part.startsWith('0'))) return false
            if (!part.all(Char::isDigit)) return false
            part.toInt().takeIf { it in 0..255 } ?: return false
        }
        val first = octets[0]
        val second = octets[1]
        return first == 10 ||
            (first == 192 && second == 168) ||
            (first == 172 && second in 16..31)
    }

    private val LOCAL_HOSTS = setOf("10.0.2.2", "127.0.0.1", "localhost")
}
