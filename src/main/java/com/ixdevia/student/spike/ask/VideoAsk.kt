/*
 * Validates and carries an ask that the simulation page posts as a JSON envelope. fromPage first
 * gates on frame, loaded URL and origin, then hands off to parse. parse runs the hand-written
 * strictObject scanner over the raw text before org.json parses it, then checks the exact key set,
 * the type tag, per-field length limits and control characters. contextJson and messageJson
 * rebuild the envelope, and refs and chip derive display data from lineId and position.
 */
package com.ixdevia.student.spike.ask

import com.ixdevia.student.spike.learn.bookdata.LineRef
import org.json.JSONObject
import org.json.JSONTokener

/**
 * An ask posted by the simulation page: line text plus screen text. [parse]
 * rejects anything that is not the exact six-field envelope.
 */
data class VideoAsk(
    val lineId: String,
    val title: String,
    val line: String,
    val screen: String,
    val position: String,
) {
    /**
     * Empty when LineRef.parse returns null, which includes the empty lineId that parse accepts.
     */
    val refs: List<LineRef> get() = listOfNotNull(LineRef.parse(lineId))
    /**
     * Example: position "2:15 / 5:00" appends " · 2:15"; if the part before the slash is blank,
     * only the prefix is shown.
     */
    val chip: String get() = "ভিডিও থেকে${position.substringBefore('/').trim()
        .ifEmpty { null }?.let { " · $it" } ?: ""}"

    fun contextJson(): JSONObject = JSONObject()
        .put("title", title)
        .put("line", line)
        .put("screen", screen)
        .put("position", position)

    /** The envelope as the page sends it. */
    fun messageJson(): String = contextJson()
        .put("type", "ask")
        .put("lineId", lineId)
        .toString()

    companion object {
        // Any exception thrown while parsing becomes null.
        fun parse(raw: String): VideoAsk? = runCatching {
            if (raw.length > 16 * 1024 || !strictObject(raw)) return null
            val tokener = JSONTokener(raw)
            val obj = tokener.nextValue() as? JSONObject ?: return null
            // nextClean returns the zero char only at end of input, so any trailing text rejects
            // the message.
            if (tokener.nextClean() != 0.toChar()) return null
            val keys = obj.keys().asSequence().toSet()
            val fields = setOf("type", "lineId", "title", "line", "screen", "position")
            // A duplicate key leaves fewer than six distinct keys, so the set comparison fails.
            if (keys != fields || obj.opt("type") != "ask") return null
            // Limits count UTF-16 chars, and a newline is allowed only in screen.
            fun text(key: String, limit: Int): String? = (obj.opt(key) as? String)
                ?.takeIf { it.length <= limit }
                ?.takeIf { value ->
                    value.none { it.isISOControl() && !(key == "screen" && it == '\n') }
                }
            val lineId = text("lineId", 64) ?: return null
            // An empty lineId is accepted, but a non-empty one must parse as a LineRef.
            if (lineId.isNotEmpty() && LineRef.parse(lineId) == null) return null
            VideoAsk(
                lineId = lineId,
                title = text("title", 120) ?: return null,
                line = text("line", 600) ?: return null,
                screen = text("screen", 900) ?: return null,
                position = text("position", 40) ?: return null,
            )
        }.getOrNull()

        /** Checks the raw text is one flat object of exactly six string pairs. */
        private fun strictObject(raw: String): Boolean {
            var i = 0
            fun space() {
                while (i < raw.length && raw[i].let {
                        it == ' ' || it == '\t' || it == '\r' || it == '\n'
                    }) i++
            }
            fun take(c: Char): Boolean {
                space()
                if (raw.getOrNull(i) != c) return false
                i++
                return true
            }
            fun quoted(): Boolean {
                if (!take('"')) return false
                while (i < raw.length) {
                    val c = raw[i++]
                    when {
                        c == '"' -> return true
                        c < ' ' -> return false
                        c != '\\' -> Unit
                        i >= raw.length -> return false
                        raw[i++] == 'u' -> repeat(4) {
                            val h = raw.getOrNull(i++) ?: return false
                            if (h !in "0123456789abcdefABCDEF") return false
                        }
                        raw[i - 1] !in "\"\\/bfnrt" -> return false
                    }
                }
                return false
            }
            if (!take('{')) return false
            // Exactly six pairs with commas between them and no trailing comma; values must be
            // strings, so numbers, nulls and nested objects fail here.
            repeat(6) { index ->
                if (!quoted() || !take(':') || !quoted()) return false
                if (index < 5 && !take(',')) return false
            }
            if (!take('}')) return false
            space()
            // Only whitespace may follow the closing brace.
            return i == raw.length
        }

        /** Accepts an ask only from the simulation page's main frame and origin. */
        fun fromPage(
            raw: String,
            isMainFrame: Boolean,
            loadedUrl: String?,
            sourceOrigin: String,
        ): VideoAsk? {
            // The URL must match exactly, so a query string or fragment is rejected.
            if (!isMainFrame || loadedUrl != "https://sim.reader.example/sim/index.html") return null
            // Besides the site origin with or without a trailing slash, the literal "null" and an
            // empty origin also pass.
            if (sourceOrigin !in setOf("null", "", "https://sim.reader.example", "https://sim.reader.example/")) return null
            return parse(raw)
        }
    }
}
