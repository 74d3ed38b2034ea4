/*
 * Stores a list of ask threads as one versioned JSON document and reads it back. load reads the
 * file, capped at MAX_BYTES, and passes the text to decodeFile, which parses it leniently. save
 * runs encode, which filters threads, caps their number and shrinks the list until it fits the
 * byte cap, then writes the file or deletes it when nothing is left. The private thread, key,
 * turn, reply and local helpers come in pairs: one builds JSON from a model, and the other
 * rebuilds the model and throws on a missing required field. The caller's runCatching then skips
 * only that entry.
 */
package com.ixdevia.student.spike.ask

import com.ixdevia.student.spike.learn.store.AtomicFile
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

// Ask threads persisted as one JSON file; every access is serialized by a mutex.
class AskThreadStore(private val file: File) {
    /**
     * Each call to load, save or clear runs one at a time on this instance, including the IO work.
     * A second store opened on the same file would have its own mutex.
     */
    private val mutex = Mutex()

    /**
     * decodeFile turns null or malformed text into an empty list, so a bad file shows up as no
     * threads.
     */
    suspend fun load(): List<AskThread> = mutex.withLock {
        withContext(Dispatchers.IO) { decodeFile(AtomicFile.read(file, MAX_BYTES)) }
    }

    /**
     * The whole encode and write happens under the lock, so two saves cannot interleave their
     * output.
     */
    suspend fun save(threads: List<AskThread>) = mutex.withLock {
        withContext(Dispatchers.IO) {
            val json = encode(threads)
            // encode returns null when no thread is worth keeping or nothing fits. Deleting the
            // file then makes the next load return an empty list.
            if (json == null) file.delete()
            else runCatching { AtomicFile.write(file, json, MAX_BYTES) }
            // Gives the block a Unit result in both branches, since delete returns a Boolean and
            // runCatching returns a Result.
            Unit
        }
    }

    suspend fun clear(): Unit = mutex.withLock { withContext(Dispatchers.IO) { file.delete() } }

    companion object {
        const val SCHEMA = "ask-threads-1"
        const val MAX_THREADS = 40
        const val MAX_DRAFT = 200
        /**
         * One mebibyte: it caps the bytes read on load and also the UTF-8 size of the JSON that
         * encode accepts.
         */
        const val MAX_BYTES = 1_048_576
        const val MAX_ANSWER = 1500
        const val MAX_MEMO = 600
        const val MAX_SIG = 1024
        private const val MAX_TEXT = 1000

        /**
         * The file sits in an ask subdirectory of filesDir.
         */
        fun forFilesDir(filesDir: File) = AskThreadStore(File(filesDir, "ask/threads-1.json"))

        // Null when there is nothing to keep (the caller deletes the file).
        // Over the byte cap, the last thread holding a drawing sheds its
        // drawings before whole threads are dropped from the end.
        fun encode(threads: List<AskThread>): String? {
            // Threads with no turns and a blank draft are dropped. The rest are sorted newest `at`
            // first, so take keeps the 40 most recent.
            val kept = threads.filter { it.turns.isNotEmpty() || it.draft.isNotBlank() }
                .sortedByDescending { it.at }
                .take(MAX_THREADS)
            // Failed turns are trimmed before measuring, so the size check sees the bounded
            // threads.
            var working = kept.map(::bound)
            while (working.isNotEmpty()) {
                val json = JSONObject()
                    .put("schema", SCHEMA)
                    .put("threads", JSONArray(working.map(::thread)))
                    .toString()
                // The cap is measured in UTF-8 bytes, not characters, so non-ASCII text counts for
                // more.
                if (json.toByteArray(Charsets.UTF_8).size <= MAX_BYTES) return json
                // Example: threads [A, B, C] in newest-first order, where A and C hold drawings.
                // The first oversize pass strips C, the oldest thread with a drawing. The next
                // pass strips A, and only then does C get dropped from the end. Each pass removes
                // drawings or a whole thread, so the loop ends.
                val drawn = working.indexOfLast { t -> t.turns.any { it.reply?.drawing != null } }
                working = if (drawn >= 0) working.toMutableList().also { it[drawn] = withoutDrawings(it[drawn]) }
                else working.dropLast(1)
            }
            return null
        }

        /**
         * Only the drawing field is cleared. drawOutcome, drawCode and the rest of each reply stay
         * as they are.
         */
        fun withoutDrawings(t: AskThread): AskThread =
            t.copy(turns = t.turns.map { r -> r.reply?.let { reply ->
                    if (reply.drawing != null) r.copy(reply = reply.copy(drawing = null)) else r
                } ?: r })

        // Drops all but the last five failed turns.
        fun bound(t: AskThread): AskThread {
            // Example: error turns at indices 1, 3, 4, 6, 7, 8 and 9. dropLast(5) leaves {1, 3} as
            // dead, so those two turns are removed. Turns in any other state are never removed.
            val dead = t.turns.withIndex().filter { it.value.st == TurnState.Error }
                .map { it.index }.dropLast(5).toSet()
            return if (dead.isEmpty()) t else t.copy(turns = t.turns.filterIndexed { i, _ -> i !in dead })
        }

        // Unreadable files give an empty list; unreadable threads are skipped
        // and a repeated id keeps its first thread.
        fun decodeFile(text: String?): List<AskThread> {
            if (text == null) return emptyList()
            // Text that is not a JSON object, or that the tokener rejects, yields null here and
            // then an empty list.
            val root = try {
                JSONTokener(text).nextValue() as? JSONObject
            } catch (e: Exception) {
                null
            } ?: return emptyList()
            // A file with a different or missing schema tag is ignored entirely rather than read
            // in part.
            if (root.opt("schema") != SCHEMA) return emptyList()
            val array = root.opt("threads") as? JSONArray ?: return emptyList()
            // distinctBy runs before the sort, so a duplicated id keeps the thread that appears
            // first in the file.
            return (0 until array.length()).mapNotNull { i ->
                (array.opt(i) as? JSONObject)?.let { o -> runCatching { thread(o) }.getOrNull() }
            }.distinctBy { it.id }.sortedByDescending { it.at }.take(MAX_THREADS)
        }

        /**
         * faqId and faqVersion are left out when null rather than written as JSON null. strN reads
         * both an absent value and a null value as null.
         */
        private fun thread(t: AskThread): JSONObject = JSONObject()
            .put("id", t.id)
            .put("key", key(t.key))
            .put("topicId", t.topicId ?: JSONObject.NULL)
            .put("originBook", t.originBook ?: JSONObject.NULL)
            .put("createdAt", t.createdAt)
            .put("at", t.at)
            .put("draft", t.draft.take(MAX_DRAFT))
            .put("dictated", t.dictated)
            .put("turns", JSONArray(t.turns.map(::turn)))
            .also { t.faqId?.let { id -> it.put("faqId", id) } }
            .also { t.faqVersion?.let { v -> it.put("faqVersion", v) } }

        /**
         * Question keys carry no bookId, unlike the other two kinds.
         */
        private fun key(k: AskThreadKey): JSONObject = when (k) {
            is AskThreadKey.Line -> JSONObject()
                .put("kind", "line")
                .put("refs", JSONArray(k.refs))
                .put("bookId", k.bookId ?: JSONObject.NULL)
            is AskThreadKey.Topic -> JSONObject()
                .put("kind", "topic")
                .put("topicId", k.topicId ?: JSONObject.NULL)
                .put("bookId", k.bookId ?: JSONObject.NULL)
            is AskThreadKey.Question -> JSONObject()
                .put("kind", "question")
                .put("freshKey", k.freshKey)
        }

        /**
         * sends is written only when positive, and the decoder's int default of 0 restores it.
         */
        private fun turn(t: AskTurnRecord): JSONObject = JSONObject()
            .put("q", t.q)
            .put("via", t.via.wire)
            .put("at", t.at)
            .put("st", t.st.wire)
            .put("retryable", t.retryable)
            .also { if (t.sends > 0) it.put("sends", t.sends) }
            .also { t.failure?.let { f -> it.put("failure", f.name) } }
            .also { t.reply?.let { r -> it.put("reply", reply(r)) } }
            .also { t.local?.let { l -> it.put("local", local(l)) } }

        /**
         * answer is truncated to MAX_ANSWER. memo and sig over their caps are left out whole, not
         * truncated. If the drawing fails to serialize, only the drawing is dropped. drawOutcome
         * and drawCode pass through the same checks the decoder applies.
         */
        private fun reply(r: StoredReply): JSONObject = JSONObject()
            .put("kind", r.kind.wire)
            .put("answer", r.answer.take(MAX_ANSWER))
            .put("origin", r.origin).put("books", r.books)
            .put("cites", JSONArray(r.cites.map { c ->
                JSONObject().put("id", c.id).put("anchor", c.anchor).put("label", c.label).put("bookId", c.bookId ?: JSONObject.NULL)
            }))
            .put("carried", JSONArray(r.carried))
            .put("chips", JSONArray(r.chips))
            .put("brief", r.brief)
            .put("analogy", r.analogy)
            .put("practice", r.practice)
            .put("historyKept", r.historyKept)
            .also { if (r.faq) it.put("faq", true) }
            .also { r.drawing?.let { d -> runCatching { AskDrawJson.member(d) }.getOrNull()?.let { m -> it.put("drawing", m) } } }
            .also { r.drawOutcome?.takeIf(AskDrawJson.OUTCOMES::contains)?.let { o -> it.put("drawOutcome", o) } }
            .also { r.drawCode?.takeIf(AskDrawJson.CODE::matches)?.let { c -> it.put("drawCode", c) } }
            .also { r.memo?.takeIf { m -> m.length <= MAX_MEMO }?.let { m -> it.put("memo", m) } }
            .also { r.sig?.takeIf { s -> s.length <= MAX_SIG }?.let { s -> it.put("sig", s) } }
            .also { r.guard?.let { g -> it.put("guard", g) } }
            .also { r.guardItem?.let { g -> it.put("guardItem", g) } }
            .also { r.verdict?.let { v -> it.put("verdict", v) } }
            .also { r.care?.let { c -> it.put("care", c) } }
            .also { r.check?.let { c -> it.put("check", JSONObject()
                .put("value", c.value).put("valueText", c.valueText).put("unit", c.unit ?: JSONObject.NULL)
                .put("hint", c.hint).put("working", c.working)
                .put("traps", JSONArray(c.traps.map { tr ->
                    JSONObject().put("value", tr.value).put("text", tr.text).put("why", tr.why)
                }))) } }

        /**
         * Each optional text field is cut to MAX_TEXT characters on write. kind and the counters
         * are always written.
         */
        private fun local(l: LocalTurn): JSONObject = JSONObject()
            .put("kind", l.kind.wire)
            .put("tries", l.tries)
            .put("already", l.already)
            .put("revealed", l.revealed)
            .put("final", l.final)
            .also { l.result?.let { s -> it.put("result", s.take(MAX_TEXT)) } }
            .also { l.item?.let { s -> it.put("item", s.take(MAX_TEXT)) } }
            .also { l.pick?.let { s -> it.put("pick", s.take(MAX_TEXT)) } }
            .also { l.key?.let { s -> it.put("key", s.take(MAX_TEXT)) } }
            .also { l.value?.let { s -> it.put("value", s.take(MAX_TEXT)) } }
            .also { l.trap?.let { s -> it.put("trap", s.take(MAX_TEXT)) } }
            .also { l.checkValue?.let { s -> it.put("checkValue", s.take(MAX_TEXT)) } }
            .also { l.unit?.let { s -> it.put("unit", s.take(MAX_TEXT)) } }
            .also { l.hint?.let { s -> it.put("hint", s.take(MAX_TEXT)) } }
            .also { l.working?.let { s -> it.put("working", s.take(MAX_TEXT)) } }

        /**
         * This is for required fields: a missing or non-string value throws with the key name,
         * which fails the enclosing entry.
         */
        private fun JSONObject.str(k: String): String = opt(k) as? String ?: error(k)
        private fun JSONObject.strN(k: String): String? {
            // An absent or JSON null value gives null, but a value present with a non-string type
            // throws.
            return (opt(k)?.takeIf { it != JSONObject.NULL } ?: return null).let { it as? String ?: error(k) }
        }
        /**
         * Any JSON number is accepted, so 12.9 is truncated to 12. A missing value throws.
         */
        private fun JSONObject.long(k: String): Long = (opt(k) as? Number)?.toLong() ?: error(k)
        /**
         * This never throws: a missing or non-numeric value gives def.
         */
        private fun JSONObject.int(k: String, def: Int = 0): Int = (opt(k) as? Number)?.toInt() ?: def
        /**
         * Only a literal true counts, so the string "true" reads as false.
         */
        private fun JSONObject.bool(k: String) = opt(k) == true
        private fun JSONObject.strings(k: String): List<String> {
            val array = opt(k) as? JSONArray ?: return emptyList()
            // Non-string elements are skipped silently instead of failing the list.
            return (0 until array.length()).mapNotNull { array.opt(it) as? String }
        }

        private fun thread(o: JSONObject): AskThread {
            // The id must have 1 to 64 characters. Otherwise the whole thread is skipped by
            // decodeFile.
            val id = o.str("id").takeIf { it.isNotEmpty() && it.length <= 64 } ?: error("id")
            // A malformed turn is skipped on its own, and the thread keeps its other turns.
            val turns = (o.opt("turns") as? JSONArray)?.let { array ->
                (0 until array.length()).mapNotNull { i ->
                    (array.opt(i) as? JSONObject)?.let { t -> runCatching { turn(t) }.getOrNull() }
                }
            }.orEmpty()
            // A missing or invalid key fails the whole thread.
            val key = key(o.opt("key") as? JSONObject ?: error("key"))
            // A faqId that does not match AskLog.FAQ_ID is dropped, but the thread is kept.
            val faqId = o.strN("faqId")
                ?.takeIf { AskLog.FAQ_ID.matches(it) }
            // Values below 1 are treated as absent, and a fractional value such as 2.7 becomes 2.
            val faqVersion = (o.opt("faqVersion") as? Number)?.toInt()
                ?.takeIf { it >= 1 }
            // bound is applied again, so a decoded thread also holds at most five failed turns.
            return bound(
                AskThread(
                    id = id,
                    key = key,
                    topicId = o.strN("topicId"),
                    originBook = o.strN("originBook"),
                    createdAt = o.long("createdAt"),
                    at = o.long("at"),
                    turns = turns,
                    draft = o.strN("draft").orEmpty().take(MAX_DRAFT),
                    dictated = o.bool("dictated"),
                    faqId = faqId,
                    faqVersion = faqVersion,
                ),
            )
        }

        /**
         * An unknown kind, or a line key with no string refs, fails the thread.
         */
        private fun key(o: JSONObject): AskThreadKey = when (o.str("kind")) {
            "topic" -> AskThreadKey.Topic(o.strN("topicId"), o.strN("bookId"))
            "line" -> AskThreadKey.Line(o.strings("refs").takeIf { it.isNotEmpty() } ?: error("refs"), o.strN("bookId"))
            "question" -> AskThreadKey.Question(o.str("freshKey"))
            else -> error("kind")
        }

        private fun turn(o: JSONObject): AskTurnRecord {
            // An unknown state string throws, which drops only this turn.
            val state = TurnState.of(o.str("st")) ?: error("st")
            // An unknown failure name gives null rather than failing the turn.
            val failure = o.strN("failure")?.let { f -> AskAiFailure.entries.find { it.name == f } }
            val question = o.str("q").take(MAX_DRAFT)
            // An unknown or unreadable via falls back to Text instead of failing.
            val via = Via.of(o.str("via")) ?: Via.Text
            val at = o.long("at")
            // reply is not wrapped in runCatching, so a malformed reply makes the caller skip the
            // whole turn.
            val reply = (o.opt("reply") as? JSONObject)?.let(::reply)
            val local = (o.opt("local") as? JSONObject)?.let(::local)
            // sends is clamped below: a stored 15 becomes 9, and -2 becomes 0.
            val retryable = o.bool("retryable")
            // A turn still pending on load was interrupted; it becomes a
            // failed offline turn that can be retried.
            return AskTurnRecord(question, via, at, state, reply, local, failure, retryable, o.int("sends").coerceIn(0, 9))
                .let { if (state == TurnState.Pending) it.copy(st = TurnState.Error, failure = AskAiFailure.Offline, retryable = true) else it }
        }

        private fun reply(o: JSONObject): StoredReply {
            // A cite missing any required string is dropped on its own.
            val cites = (o.opt("cites") as? JSONArray)?.let { array ->
                (0 until array.length()).mapNotNull { i ->
                    runCatching { (array.opt(i) as? JSONObject)?.let { c -> StoredCite(c.str("id"), c.str("anchor"), c.str("label"), c.strN("bookId")) } }.getOrNull()
                }
            }.orEmpty()
            // If any required field fails, including a value that is not a number, the whole check
            // becomes null. Traps are skipped one at a time.
            val check = (o.opt("check") as? JSONObject)?.let { c ->
                runCatching {
                    AskCheck(
                        value = (c.opt("value") as Number).toDouble(),
                        valueText = c.str("valueText"),
                        unit = c.strN("unit"),
                        hint = c.str("hint"),
                        working = c.str("working"),
                        traps = (c.opt("traps") as? JSONArray)?.let { array ->
                            (0 until array.length()).mapNotNull { i ->
                                runCatching { (array.opt(i) as? JSONObject)?.let { tr -> AskTrap((tr.opt("value") as Number).toDouble(), tr.str("text"), tr.str("why")) } }.getOrNull()
                            }
                        }.orEmpty(),
                    )
                }.getOrNull()
            }
            // origin defaults to "book", and only the first three chips are kept. The counters
            // default to 0 when absent.
            return StoredReply(
                kind = ReplyKind.of(o.str("kind")) ?: error("kind"),
                cites = cites, check = check,
                answer = o.strN("answer").orEmpty().take(MAX_ANSWER),
                memo = o.strN("memo")?.takeIf { it.length <= MAX_MEMO },
                sig = o.strN("sig")?.takeIf { it.length <= MAX_SIG },
                origin = o.strN("origin") ?: "book", books = o.int("books"), carried = o.strings("carried"),
                chips = o.strings("chips").take(3),
                brief = o.bool("brief"), analogy = o.bool("analogy"),
                guard = o.strN("guard"), guardItem = o.strN("guardItem"), practice = o.bool("practice"),
                verdict = o.strN("verdict"), care = o.strN("care"),
                historyKept = o.int("historyKept"),
                faq = o.bool("faq"),
                drawing = (o.opt("drawing") as? JSONObject)?.let(AskDrawJson::drawing),
                drawOutcome = (o.opt("drawOutcome") as? String)?.takeIf(AskDrawJson.OUTCOMES::contains),
                drawCode = (o.opt("drawCode") as? String)?.takeIf(AskDrawJson.CODE::matches),
            )
        }

        /**
         * Only kind is required. Every other field is optional and falls back to null, 0 or false.
         */
        private fun local(o: JSONObject) = LocalTurn(
            kind = LocalKind.of(o.str("kind")) ?: error("kind"),
            result = o.strN("result"), item = o.strN("item"), pick = o.strN("pick"), key = o.strN("key"),
            tries = o.int("tries"), already = o.bool("already"), revealed = o.bool("revealed"),
            value = o.strN("value"), trap = o.strN("trap"), checkValue = o.strN("checkValue"),
            unit = o.strN("unit"), hint = o.strN("hint"), working = o.strN("working"),
            final = o.bool("final"),
        )
    }
}
