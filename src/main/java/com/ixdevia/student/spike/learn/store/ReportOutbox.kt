/*
 * Stores learning reports as JSON lines in an append-only file and rebuilds the current view by
 * folding every line in order. Writes pass through encode and then validateLine before append,
 * under the instance mutex. Reads and markSent take the same mutex, read the whole file and run
 * foldText. The fold keeps the first valid report per reportId and applies a state line only when
 * it raises that report's rank. The companion holds the codec, the validators and the fold, which
 * work on plain strings without touching the file.
 */
package com.ixdevia.student.spike.learn.store

import java.io.File
import java.io.FileOutputStream
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Append-only JSONL outbox at filesDir/learning/reports.jsonl.
 *
 * Two record shapes share the file: a full report-1 record appended by
 * add, and a tiny state-move record appended by markSent. The fold is pure and
 * deterministic: per reportId the state only moves forward
 * (queued→exported→sent); a later state line that does not exceed the current
 * rank is dropped. Lines that fail validation are skipped, not clobbered.
 * Validation REJECTS, and the same validator gates both the write (add) and
 * the read (fold).
 */
class ReportOutbox(
    root: File,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private val file = File(root, FILE_NAME)
    /**
     * Serializes add, markSent and fold within this instance only; a second ReportOutbox on the
     * same directory has its own Mutex.
     */
    private val mutex = Mutex()

    companion object {
        const val SCHEMA = "report-1"
        const val FILE_NAME = "reports.jsonl"
        const val NOTE_MAX = 500
        val KINDS = listOf("text", "answer", "source", "link", "rights", "other")
        val SURFACES = listOf("reader", "session", "bank", "ask", "alternates", "virtual-book", "exam", "board")
        val STATES = listOf("queued", "exported", "sent")
        // Used by the fold and by markSent to decide forward moves: exported (1) to sent (2)
        // applies, while sent to queued is dropped.
        private val STATE_RANK = mapOf("queued" to 0, "exported" to 1, "sent" to 2)
        // Default upper bound in isInt, so it caps createdAt and a state line's at.
        private const val MAX_SAFE = 9007199254740991L // Number.MAX_SAFE_INTEGER
        // \z anchors at the true end, so a trailing newline fails; hex digits must be lowercase.
        private val UUID = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\z")
        private val INDEX_ID = Regex("^li1:[0-9a-f]{64}\\z")
        private val LINE_KEY = Regex("^[A-Za-z0-9._~-]+\\z")

        /** App-scoped production: MUST be called with the stable app filesDir. */
        fun forFilesDir(filesDir: File) = ReportOutbox(File(filesDir, "learning"))

        // ── Pure codec / validator / fold ───────────────────────────────────
        private val OK = ReportCheck(true, "OK", "")

        /** Fixed key order; the target object is re-serialized by JSONObject. */
        fun encode(r: Report): String {
            // Building the string by hand fixes the key order, which comes out as listed below.
            val sb = StringBuilder("{")
            fun put(k: String, v: Any?) {
                // A length of 1 means only "{" is present, so every key except the first gets a
                // leading comma.
                if (sb.length > 1) sb.append(',')
                sb.append(JSONObject.quote(k)).append(':').append(value(v))
            }
            put("schema", SCHEMA)
            put("reportId", r.reportId)
            put("createdAt", r.createdAt)
            put("appVersion", r.appVersion)
            put("releaseId", r.releaseId)
            put("indexId", r.indexId)
            put("kind", r.kind)
            // The target string is re-parsed here, so malformed target JSON throws JSONException
            // before validation runs; the comma is unconditional because earlier keys were always
            // written.
            sb.append(",\"target\":").append(JSONObject(r.target.json).toString())
            put("surface", r.surface)
            put("note", r.note)
            put("state", r.state)
            return sb.append('}').toString()
        }

        // Numbers and booleans print via toString, and a null indexId or note is written as an
        // explicit JSON null.
        private fun value(v: Any?): String = when (v) {
            null -> "null"
            is String -> JSONObject.quote(v)
            else -> v.toString()
        }

        // Counts code points, so a character outside the BMP (a surrogate pair) counts as 1 toward
        // the length limits.
        private fun cps(s: String) = s.codePointCount(0, s.length)
        // An empty string fails, because the range starts at 1.
        private fun isStr(x: Any?, max: Int = 300) = x is String && cps(x) in 1..max
        private fun isInt(x: Any?, min: Long = 0, max: Long = MAX_SAFE): Boolean {
            if (x !is Number) return false
            // Parses the number's text for an exact check; a Double NaN or Infinity prints text
            // that BigDecimal rejects, so it returns false.
            val d = try {
                BigDecimal(x.toString())
            } catch (_: NumberFormatException) {
                return false
            }
            // Finite (a std JSON number always is) + integer + in range.
            if (d.signum() != 0 && d.stripTrailingZeros().scale() > 0) return false
            // Both bounds are inclusive, and the default minimum of 0 rejects negative timestamps.
            return d >= BigDecimal.valueOf(min) && d <= BigDecimal.valueOf(max)
        }

        private fun keys(o: JSONObject) = o.keys().asSequence().toList()

        // Matches on the sorted key set, so any extra key gives null; for example
        // {"canonicalQuestionId":"q1","part":"b"} yields "question", and part may be null or up to
        // 16 code points.
        fun targetShape(t: Any?): String? {
            if (t !is JSONObject) return null
            val k = keys(t).sorted().joinToString(",")
            return when (k) {
                "canonicalQuestionId", "canonicalQuestionId,part" ->
                    if (!isStr(t.opt("canonicalQuestionId"))) null
                    else if (t.has("part") && !t.isNull("part") && !isStr(t.opt("part"), 16)) null
                    else "question"
                "occurrenceId" -> if (isStr(t.opt("occurrenceId"))) "occurrence" else null
                "sourceId" -> if (isStr(t.opt("sourceId"))) "source" else null
                "itemId" -> if (isStr(t.opt("itemId"))) "item" else null
                "line" -> {
                    // The nested line object needs exactly lineKey, pageId and revision, with
                    // revision in 1..1000000 and lineKey at most 100 code points from the LINE_KEY
                    // characters.
                    val l = t.opt("line") as? JSONObject
                    if (l != null && keys(l).sorted().joinToString(",") == "lineKey,pageId,revision" &&
                        isStr(l.opt("pageId")) && isInt(l.opt("revision"), 1, 1000000) &&
                        l.opt("lineKey") is String
                    ) {
                        val lk = l.opt("lineKey") as String
                        if (cps(lk) <= 100 && LINE_KEY.containsMatchIn(lk)) "line" else null
                    } else null
                }
                else -> null
            }
        }

        // Checks run in a fixed order and return the first failure with its code and field name.
        fun validateReport(r: Any?): ReportCheck {
            fun bad(w: String) = ReportCheck(false, "REPORT_FIELD", w)
            if (r !is JSONObject) return ReportCheck(false, "REPORT_JSON", "")
            if (r.opt("schema") != SCHEMA) return ReportCheck(false, "REPORT_SCHEMA_VERSION", "schema")
            // Unknown keys are rejected here; a missing required key fails its own check below,
            // because opt returns null.
            keys(r).firstOrNull { it !in FIELDS }?.let { return ReportCheck(false, "REPORT_UNKNOWN_FIELD", it) }
            if (r.opt("reportId") !is String || !UUID.containsMatchIn(r.opt("reportId") as String)) {
                return bad("reportId")
            }
            if (!isInt(r.opt("createdAt"))) return bad("createdAt")
            if (!isStr(r.opt("appVersion"), 64)) return bad("appVersion")
            if (!isStr(r.opt("releaseId"))) return bad("releaseId")
            val ix = r.opt("indexId")
            // indexId may be absent or null, but if present it must match INDEX_ID.
            if (r.has("indexId") && !r.isNull("indexId") &&
                (ix !is String || !INDEX_ID.containsMatchIn(ix))
            ) return bad("indexId")
            if (r.opt("kind") !in KINDS) return bad("kind")
            if (r.opt("surface") !in SURFACES) return bad("surface")
            if (r.opt("state") !in STATES) return bad("state")
            if (!(r.has("target") && targetShape(r.opt("target")) != null)) {
                return ReportCheck(false, "REPORT_TARGET", "target")
            }
            if (r.has("note") && !r.isNull("note") && !isStr(r.opt("note"), NOTE_MAX)) {
                return ReportCheck(false, "REPORT_NOTE", "note")
            }
            return OK
        }

        private val FIELDS = setOf(
            "schema", "reportId", "createdAt", "appVersion", "releaseId", "indexId",
            "kind", "target", "surface", "note", "state",
        )

        fun validateStateLine(s: Any?): ReportCheck {
            fun bad(w: String) = ReportCheck(false, "REPORT_STATE_INVALID", w)
            if (s !is JSONObject) return ReportCheck(false, "REPORT_JSON", "")
            // Exactly three keys are required, so a state line with an extra key fails as "keys".
            if (keys(s).sorted().joinToString(",") != "at,reportId,state") {
                return bad("keys")
            }
            if (s.opt("reportId") !is String || !UUID.containsMatchIn(s.opt("reportId") as String)) {
                return bad("reportId")
            }
            if (s.opt("state") !in STATES) return bad("state")
            if (!isInt(s.opt("at"))) return bad("at")
            return OK
        }

        fun validateLine(line: String): ReportCheck {
            val obj = parse(line) ?: return ReportCheck(false, "REPORT_JSON", "")
            // The presence of "schema" alone decides which validator judges the object.
            return if (obj.has("schema")) validateReport(obj) else validateStateLine(obj)
        }

        private fun parse(line: String): JSONObject? = try {
            val t = JSONTokener(line)
            val v = t.nextValue()
            // nextClean must reach the end of input, so trailing content such as "{} x" is
            // rejected, as are non-object values.
            if (t.nextClean() == '\u0000' && v is JSONObject) v else null
        } catch (_: JSONException) {
            null
        }

        // Assumes an object already passed validateReport; note is treated as null when it is
        // absent.
        private fun decode(o: JSONObject): Report = Report(
            reportId = o.getString("reportId"),
            createdAt = o.getLong("createdAt"),
            appVersion = o.getString("appVersion"),
            releaseId = o.getString("releaseId"),
            indexId = if (o.isNull("indexId")) null else o.getString("indexId"),
            kind = o.getString("kind"),
            target = ReportTarget(o.getJSONObject("target").toString()),
            surface = o.getString("surface"),
            note = if (!o.has("note") || o.isNull("note")) null else o.getString("note"),
            state = o.getString("state"),
        )

        /** Pure deterministic fold. */
        fun foldText(text: String): OutboxFold {
            // Insertion order keeps reports in the order their first add line appears in the file.
            val reports = LinkedHashMap<String, Report>()
            var rejectedRecords = 0
            var ignoredStateLines = 0
            text.split('\n').forEach { raw ->
                val line = raw.trim()
                if (line.isEmpty()) return@forEach
                // An invalid line is counted and skipped, and stays in the file.
                if (!validateLine(line).ok) {
                    rejectedRecords++
                    return@forEach
                }
                // This parse cannot fail, because validateLine just parsed the same line
                // successfully.
                val obj = parse(line)!!
                if (!obj.has("schema")) {
                    // A state line only applies when it moves a known report forward.
                    val foldId = obj.getString("reportId")
                    val foldState = obj.getString("state")
                    // A state line for an unknown or later-added report is ignored; for example
                    // queued, then exported, then queued ends at exported, with one ignored line.
                    val cur = reports[foldId]
                    if (cur != null && STATE_RANK.getValue(foldState) >
                        STATE_RANK.getValue(cur.state)
                    ) {
                        reports[foldId] = cur.copy(state = foldState)
                    } else {
                        ignoredStateLines++
                    }
                } else {
                    val rid = obj.getString("reportId")
                    // Dedupe a retried add (same reportId): a duplicate is a
                    // rejected record, NOT a second queued/acked report.
                    if (reports.containsKey(rid)) rejectedRecords++
                    else reports[rid] = decode(obj)
                }
            }
            return OutboxFold(reports.values.toList(), rejectedRecords, ignoredStateLines)
        }
    }

    // ── on-disk API ─────────────────────────────────────────────────────────

    suspend fun add(r: Report) {
        val line = encode(r)
        val check = validateLine(line) // gate the WRITE too (length ceilings)
        // Throws IllegalArgumentException carrying the code and field, and nothing is written.
        require(check.ok) { "${check.code} at ${check.where}" }
        mutex.withLock { withContext(Dispatchers.IO) { append(line) } }
    }

    suspend fun queued(): List<Report> = fold().reports.filter { it.state == "queued" }

    suspend fun all(): List<Report> = fold().reports

    /** Batches reported-as-delivered: appends minimal forward state lines. */
    suspend fun markSent(ids: List<String>) = mutex.withLock {
        withContext(Dispatchers.IO) {
            // Re-reading inside the lock means the decision sees every completed append from this
            // instance.
            val folded = foldText(readText())
            val byId = folded.reports.associateBy { it.reportId }
            // A single timestamp is shared by the whole batch.
            val at = clock()
            // Duplicate ids collapse, and ids with no report are skipped silently.
            val lines = ids.distinct().mapNotNull { id ->
                val cur = byId[id] ?: return@mapNotNull null
                // Reports already sent get no further marker.
                if (STATE_RANK.getValue(cur.state) >= STATE_RANK.getValue("sent")) return@mapNotNull null
                // Key order does not matter here, since validateStateLine compares sorted keys.
                JSONObject()
                    .put("reportId", id)
                    .put("state", "sent")
                    .put("at", at)
                    .toString()
            }
            // The whole batch goes out in one durable append.
            if (lines.isNotEmpty()) append(lines.joinToString("\n"))
        }
    }

    /**
     * Counts only reports whose folded state is still queued.
     */
    suspend fun count(): Int = queued().size

    /**
     * Holding the mutex while reading keeps this fold from overlapping an append by this instance.
     */
    private suspend fun fold(): OutboxFold = mutex.withLock {
        withContext(Dispatchers.IO) { foldText(readText()) }
    }

    /**
     * A missing file reads as empty, which folds to no reports.
     */
    private fun readText(): String = if (file.isFile) file.readText(Charsets.UTF_8) else ""

    /** Durable append: open, write, flush, fd.sync() (fsync). */
    private fun append(text: String) {
        file.parentFile?.mkdirs()
        // If the last byte is not a newline, for example after an interrupted write, a newline is
        // prepended so the new record does not merge into that partial line and get rejected.
        val needLeadingNewline = file.isFile && file.length() > 0 &&
            file.inputStream().use { it.skip(file.length() - 1); it.read() != '\n'.code }
        FileOutputStream(file, true).use { out ->
            if (needLeadingNewline) out.write('\n'.code)
            out.write((text + "\n").toByteArray(Charsets.UTF_8))
            out.flush()
            // Forces the written bytes to the storage device before returning.
            out.fd.sync()
        }
    }
}
