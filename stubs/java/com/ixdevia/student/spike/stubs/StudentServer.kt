// Stand-in, not app code: a small local replacement for the student server (the app's one base URL,
// `StudentApi`), run on this machine's loopback interface inside the test JVM. It serves the small
// content set in stubs/content (catalogue, one paper release, learn index, config, cover), a resource
// set with its media, Ask capabilities and a plain Ask stand-in, an unpaid billing stand-in, and
// stores feedback, pilot events, ask events and reports in memory.
package com.ixdevia.student.spike.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Start with [StudentServer.start]; point the app's server setting at [baseUrl]; [stop] when done.
 * [billing] is the test-only switch of the billing stand-in (nothing over HTTP changes it).
 */
class StudentServer private constructor(val content: ContentSet, mediaDir: File) {
    private lateinit var http: HttpServer
    private lateinit var pool: ExecutorService

    val billing = Billing()
    val inbox = Inbox()
    val ask = AskStandIn(content, billing)
    val resources = ResourceStandIn(content, mediaDir)

    /** `http://127.0.0.1:<port>`, the form `StudentApi.isAllowedBaseUrl` admits for a local host. */
    val baseUrl: String get() = "http://" + http.address.address.hostAddress + ":" + http.address.port

    fun stop() {
        http.stop(0)
        pool.shutdownNow()
    }

    private fun listen() {
        http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        pool = Executors.newCachedThreadPool { r -> Thread(r, "student-server").apply { isDaemon = true } }
        http.executor = pool
        http.createContext("/") { ex ->
            val reply = try {
                route(Call(ex))
            } catch (e: BadRequest) {
                Reply.problem(400, "BAD_REQUEST")
            } catch (e: Exception) {
                Reply.problem(500, "SERVER_ERROR")
            }
            reply.send(ex)
        }
        http.start()
    }

    private fun route(c: Call): Reply {
        val p = c.path
        return when {
            p.startsWith(V2 + "/commerce") -> billing.route(c, p.removePrefix(V2 + "/commerce"))
            p == V2 + "/feedback" -> inbox.feedback(c)
            p == V2 + "/pilot-events" && c.method == "POST" -> inbox.pilotEvents(c.json())
            p == V2 + "/ask-events" && c.method == "POST" -> inbox.askEvents(c.json())
            p == V2 + "/reports" && c.method == "POST" -> inbox.reports(c.json())
            p == V1 + "/capabilities" && c.method == "GET" -> Reply.json(ask.capabilities())
            p == V1 + "/ask" && c.method == "POST" -> ask.ask(c.json())
            p.startsWith(V2 + "/ask-insights/chapters/") && c.method == "GET" ->
                ask.insights(p.substringAfterLast('/'))?.let { Reply.tagged(c, it) } ?: Reply.problem(404, "NOT_FOUND")
            p.startsWith(V2 + "/resources/papers/") && c.method == "GET" ->
                resources.set(p.substringAfterLast('/'))?.let { Reply.tagged(c, it) } ?: Reply.problem(404, "NOT_FOUND")
            p.startsWith(V2 + "/media/") && c.method == "GET" ->
                resources.media(p.substringAfterLast('/'))?.let { Reply.ranged(c, it, "application/octet-stream") }
                    ?: Reply.problem(404, "NOT_FOUND")
            c.method == "GET" && p.startsWith(V2 + "/") -> content(c, p.removePrefix(V2))
            else -> Reply.problem(404, "NOT_FOUND")
        }
    }

    /** Content delivery: the routes `delivery/ContentHttp` reads. */
    private fun content(c: Call, p: String): Reply {
        val parts = p.removePrefix("/").split('/')
        val bytes: ByteArray? = when {
            p == "/catalogue" -> return Reply.tagged(c, content.catalogue)
            parts.size == 3 && parts[0] == "releases" && parts[2] == "manifest" -> content.releaseManifest(parts[1])
            parts.size >= 4 && parts[0] == "releases" && parts[2] == "files" ->
                content.releaseFile(parts[1], parts.drop(3).joinToString("/"))
            parts.size >= 4 && parts[0] == "releases" && parts[2] == "student" ->
                content.studentFile(parts[1], parts.drop(3).joinToString("/"))
            parts.size == 2 && parts[0] == "indexes" -> content.index(parts[1])
            parts.size == 3 && parts[0] == "config" && parts[2] == "manifest" -> content.configManifest(parts[1])
            parts.size >= 4 && parts[0] == "config" && parts[2] == "files" ->
                content.configFile(parts[1], parts.drop(3).joinToString("/"))
            parts.size == 2 && parts[0] == "covers" -> return content.cover(parts[1])
                ?.let { Reply(200, it.first, it.second) } ?: Reply.problem(404, "NOT_FOUND")
            else -> null
        }
        return bytes?.let { Reply(200, it, "application/json") } ?: Reply.problem(404, "NOT_FOUND")
    }

    companion object {
        const val V1 = "/api/student/v1"
        const val V2 = "/api/student/v2"

        /** Reads the project's stubs/content and stubs/media (paths from the working directory) and listens on a free loopback port. */
        fun start(contentDir: File = File("stubs/content"), mediaDir: File = File("stubs/media")): StudentServer =
            StudentServer(ContentSet.read(contentDir, mediaDir), mediaDir).also { it.listen() }
    }
}

/** One request, its body read once. */
class Call(private val ex: HttpExchange) {
    val method: String = ex.requestMethod
    val path: String = ex.requestURI.rawPath
    val query: String? = ex.requestURI.rawQuery
    val body: ByteArray = ex.requestBody.use { it.readBytes() }

    fun header(name: String): String? = ex.requestHeaders.getFirst(name)

    fun json(): JSONObject = try {
        JSONObject(String(body, Charsets.UTF_8))
    } catch (e: Exception) {
        throw BadRequest()
    }
}

class BadRequest : RuntimeException()

class Reply(val status: Int, val body: ByteArray?, val type: String?, val headers: Map<String, String> = emptyMap()) {
    fun send(ex: HttpExchange) {
        headers.forEach { (k, v) -> ex.responseHeaders.set(k, v) }
        type?.let { ex.responseHeaders.set("Content-Type", it) }
        val b = body
        // -1 announces no body (204/304); otherwise the exact Content-Length the app checks.
        ex.sendResponseHeaders(status, if (b == null || b.isEmpty()) -1 else b.size.toLong())
        if (b != null && b.isNotEmpty()) ex.responseBody.use { it.write(b) } else ex.close()
    }

    companion object {
        fun json(o: JSONObject, status: Int = 200) =
            Reply(status, o.toString().toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")

        fun problem(status: Int, code: String, retryable: Boolean = false) =
            json(JSONObject().put("code", code).put("retryable", retryable), status)

        /** A JSON body with a strong ETag; `If-None-Match` on the same tag gets 304. */
        fun tagged(c: Call, body: ByteArray): Reply {
            val tag = "\"" + Digest.sha256(body) + "\""
            // If-None-Match is matched here only as one exact quoted tag, so a list of tags, `*`
            // or a weak `W/` tag gets a full 200. Standard HTTP instead compares each listed tag
            // weakly and answers 304 to any match.
            return if (c.header("If-None-Match") == tag) Reply(304, null, null, mapOf("ETag" to tag))
            else Reply(200, body, "application/json", mapOf("ETag" to tag))
        }

        /** A media body: `Range: bytes=n-` gives 206 with Content-Range while `If-Range` names this sha256. */
        fun ranged(c: Call, body: ByteArray, type: String): Reply {
            val sha = Digest.sha256(body)
            // Only the start of the range is read, so `bytes=0-99` still sends everything from
            // byte 0 to the end. A suffix range such as `bytes=-500` falls back to the whole body
            // with 200. Standard HTTP serves exactly the requested span, or the last 500 bytes.
            val from = c.header("Range")?.removePrefix("bytes=")?.substringBefore('-')?.toLongOrNull()
            val ifRange = c.header("If-Range")
            if (from == null || (ifRange != null && ifRange != "\"$sha\"")) {
                return Reply(200, body, type, mapOf("ETag" to "\"$sha\"", "Accept-Ranges" to "bytes"))
            }
            if (from >= body.size) return Reply(416, null, null, mapOf("Content-Range" to "bytes */${body.size}"))
            return Reply(
                206, body.copyOfRange(from.toInt(), body.size), type,
                mapOf("ETag" to "\"$sha\"", "Content-Range" to "bytes $from-${body.size - 1}/${body.size}"),
            )
        }
    }
}
