package com.ixdevia.student.spike.ask

import com.ixdevia.student.spike.delivery.ContentAccess
import com.ixdevia.student.spike.delivery.StudentApi
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Запрос в `/ask`: POST с JSON-телом, ответ разбирается через [AskAiJson].
 * Тайм-аут чтения — 30 сек, для запросов со Сценой — 50 сек.
 */
class HttpAskAiClient(
    private val baseUrl: String,
    private val readTimeoutOverrideMs: Int? = null,
) : AskAiClient {

    /**
     * This drops the logged flag.
     */
    override suspend fun ask(request: AskAiRequest): AskAiReply = askLogged(request).first

    override suspend fun askLogged(request: AskAiRequest): Pair<AskAiReply, Boolean> {
        if (!StudentApi.isAllowedBaseUrl(baseUrl)) throw ApiException.Disabled()
        ContentAccess.beforeAsk()

        val body = AskAiJson.body(request)
        // Measured in UTF-8 bytes, so 20,000 Cyrillic letters are 40,000 bytes and go over the
        // 32,768-byte limit.
        if (body.toByteArray(Charsets.UTF_8).size > MAX_REQUEST_BYTES) throw ApiException.Invalid()

        // Cancelling the coroutine interrupts the thread blocked on I/O.
        val raw = runInterruptible(Dispatchers.IO) {
            val connection = try {
                URI(baseUrl + PATH).toURL().openConnection() as HttpURLConnection
            } catch (e: Exception) {
                throw ApiException.Offline()
            }
            // «Послали ли запрос»: флаг ставится после отправки тела. Тайм-аут
            // после этого — честный тайм-аут, до этого — сетевой сбой.
            var sent = false
            try {
                connection.requestMethod = "POST"
                connection.connectTimeout = 5_000
                // readTimeoutOverrideMs задаёт тайм-аут вместо расчётного.
                connection.readTimeout = readTimeoutOverrideMs ?: readTimeoutMs(request)
                // A 3xx status is not followed and ends as ApiException.Http.
                connection.instanceFollowRedirects = false
                connection.useCaches = false
                connection.setRequestProperty("Accept", "application/json")
                // Asking for an uncompressed reply means the reply cap counts the JSON bytes
                // themselves.
                connection.setRequestProperty("Accept-Encoding", "identity")
                // корреляция с серверным логом.
                connection.setRequestProperty("X-Correlation-ID", UUID.randomUUID().toString())
                // JSON-тело идёт с этим заголовком.
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                for ((name, value) in ContentAccess.headers()) {
                    connection.setRequestProperty(name, value)
                }
                // Ключ запроса: из thread и turn, а без них — из тела запроса.
                val key = request.log?.let { log -> "${log.thread}:${log.turn}" } ?: AskAiJson.body(request)
                // The header value is stable per key: the same thread and turn, or the same body,
                // always yields the same name-based UUID, sent as 32 hex digits without dashes.
                val digest = UUID.nameUUIDFromBytes(key.toByteArray(Charsets.UTF_8))
                connection.setRequestProperty("X-Boial-Request", digest.toString().replace("-", ""))
                connection.doOutput = true
                // Транспорт подчиняется потолку тела.
                connection.setFixedLengthStreamingMode(body.toByteArray(Charsets.UTF_8).size)
                // The written bytes must match the fixed length set just above, which counts UTF-8
                // bytes, not characters.
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                sent = true

                val code = connection.responseCode
                val accepted = code in 200..299
                // errorStream can be null, which leaves text null.
                val text = (if (accepted) connection.inputStream else connection.errorStream)
                    .use { stream -> stream?.let { read(it) } }
                // This runs for every received status, before the content type check.
                ContentAccess.afterAsk(if (accepted) null else AskAiJson.problemCode(text))
                if (!accepted) {
                    // Ошибка с записанным в лог ответом: передаётся в исключении.
                    val spent = request.log != null && text != null && AskAiJson.logged(text)
                    sent = spent
                    throw ApiException.Http(
                        code,
                        AskAiJson.problemCode(text),
                        AskAiJson.problemRetryable(text),
                        spent,
                    )
                }
                // Принимается только JSON-ответ.
                val contentType = connection.contentType?.substringBefore(';')?.trim()
                if (contentType != "application/json" || text == null) throw ApiException.Invalid()
                text
            } catch (e: ApiException) {
                throw e
            } catch (e: IOException) {
                // A timeout before the body is fully written counts as Offline, and only one after
                // that counts as TimedOut.
                throw ioFailure(e, sent)
            } catch (e: Exception) {
                throw ApiException.Invalid()
            } finally {
                // This runs on every path, including a thrown ApiException.
                connection.disconnect()
            }
        }
        // Флаг: запрос с логом и ответ, отмеченный как записанный (AskAiJson.logged).
        return AskAiJson.reply(raw, request) to (request.log != null && AskAiJson.logged(raw))
    }

    private fun read(input: InputStream): String {
        val output = ByteArrayOutputStream()
        val tmp = ByteArray(8192)
        while (true) {
            val n = input.read(tmp)
            if (n < 0) break
            // Checked before writing, so a reply of exactly 65,536 bytes passes and one more byte
            // throws.
            if (output.size() + n > MAX_REPLY_BYTES) throw ApiException.Invalid()
            output.write(tmp, 0, n)
        }
        // Decoding waits for the whole body, so a multi-byte character split across two 8 KB
        // chunks stays intact.
        return output.toByteArray().toString(Charsets.UTF_8)
    }

    // Две сметы тайм-аута: обычная и для запросов со Сценой.
    companion object {
        const val PATH = "/api/student/v1/ask"

        // Тайм-аут чтения обычного запроса.
        const val READ_TIMEOUT_MS = 30_000

        // Тайм-аут чтения запроса со Сценой.
        const val SCENE_READ_TIMEOUT_MS = 50_000
        // Потолок JSON-тела запроса.
        const val MAX_REQUEST_BYTES = 32 * 1024
        // Потолок тела ответа.
        const val MAX_REPLY_BYTES = 64 * 1024

        // Тайм-аут после отправки тела — честный тайм-аут, всё остальное — сетевой сбой.
        fun ioFailure(e: IOException, sent: Boolean): ApiException =
            if (sent && e is SocketTimeoutException) ApiException.TimedOut() else ApiException.Offline()

        /** Тайм-аут чтения: длиннее, если в запросе есть Сцена. */
        fun readTimeoutMs(request: AskAiRequest): Int = if (request.sceneCaps != null) SCENE_READ_TIMEOUT_MS else READ_TIMEOUT_MS
    }
}
