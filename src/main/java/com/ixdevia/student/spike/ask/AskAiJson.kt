package com.ixdevia.student.spike.ask

import org.json.JSONArray
import org.json.JSONObject

/** The thin builder/parser for the Ask AI relay: builds the request body and
 *  parses the reply with org.json, no serializer. The body builder emits what
 *  the caller put in the request; the reply parser fails closed with
 *  [ApiException.Invalid] on any non-conforming shape. */
object AskAiJson {

  const val WIRE_VERSION: Int = 2
  const val MAX_CITATIONS: Int = 3
  const val MAX_CHIP: Int = 48
  const val MAX_CHIPS: Int = 3
  const val FOCUS_QUESTION: String = "question"
  const val FOCUS_SELECTION: String = "selection"
  const val STALE_CODE: String = "ASK_CONTENT_STALE"
  const val NO_ALLOWED_CODE: String = "ASK_NO_ALLOWED_PASSAGES"
  const val MAX_ANSWER: Int = 1500
  const val MAX_SIG: Int = 1024
  const val GUARD_COVERED: String = "covered"
  const val VIA_TEXT: String = "text"
  const val VIA_VOICE: String = "voice"
  const val VIA_CHIP: String = "chip"
  const val CARE_MILD: String = "mild"
  const val CARE_URGENT: String = "urgent"
  const val MAX_MEMO: Int = 600
  const val MAX_CARE_TEXT: Int = 400
  const val VERDICT_RIGHT: String = "right"
  const val VERDICT_WRONG: String = "wrong"
  const val ORIGIN_BOOK: String = "book"
  const val ORIGIN_MIXED: String = "book_and_general"
  const val ORIGIN_GENERAL: String = "general"
  // Codes meaning book-linked AI is off or forbidden; they map to Failed(BookOff).
  val BOOK_OFF_CODES: Set<String> = setOf(
    "ASK_BOOK_AI_OFF",
    "ASK_BOOK_PROVIDER_NOT_ALLOWED",
    "ASK_AI_INPUT_FORBIDDEN",
  )
  // The reply sources the parser accepts.
  private val ORIGINS: Set<String> = setOf(ORIGIN_BOOK, ORIGIN_MIXED, ORIGIN_GENERAL)

  private fun pageLines(p: AskAiPageLines): JSONObject = JSONObject()
    .put("pageId", p.pageId)
    .put("revision", p.revision ?: JSONObject.NULL)
    .put("lineKeys", JSONArray(p.lineKeys))

  /** Serializes the request as the wire body. */
  fun body(r: AskAiRequest): String {
    val root = JSONObject()
      .put("v", WIRE_VERSION)
      .put("question", r.question)
      .put("releaseId", r.releaseId)
    r.video?.let { root.put("video", it.contextJson()) }
    if (r.topicId != null) root.put("topicId", r.topicId)
    // Optional intents are omitted when unset.
    if (r.scope != null) root.put("scope", r.scope)
    if (r.origin != null) root.put("origin", JSONObject().put("bookId", r.origin))
    if (r.via != null) root.put("via", r.via)
    if (r.sceneCaps != null) {
      root.put(
        "sceneCaps",
        JSONObject()
          .put("v", r.sceneCaps.v)
          .put("rev", r.sceneCaps.rev)
          .put("pack", r.sceneCaps.pack)
          .put("skin", r.sceneCaps.skin),
      )
    }
    if (r.focus != null) {
      val lines = JSONArray()
      for (p in r.focus.lines) lines.put(pageLines(p))
      root.put(
        "focus",
        JSONObject()
          .put("kind", r.focus.kind)
          .put("bookId", r.focus.bookId)
          .put("lines", lines),
      )
    }
    // Conversation memory, bounded here to the newest 9 turns; omitted when empty.
    if (r.history.isNotEmpty()) {
      val history = JSONArray()
      // At most the newest 9 turns are sent, oldest first. For example, 12 turns send turns 4..12.
      for (t in r.history.takeLast(9)) {
        val turn = JSONObject().put("question", t.question)
        val l = t.local
        val faq = t.faq
        // A turn carries one payload, chosen in this order: faq first, then answer, then local.
        if (faq != null) {
          // FAQ turn: only the stable reference.
          turn.put("faq", JSONObject().put("id", faq.id).put("version", faq.version))
        } else if (t.answer != null) {
          // Cloud answer, with its signature when present.
          turn.put("answer", t.answer)
          if (t.sig != null) turn.put("sig", t.sig)
        } else if (l != null) {
          turn.put("local", JSONObject().put("kind", l.kind).put("result", l.result))
        } // else: question-only history turn
        history.put(turn)
      }
      root.put("history", history)
    }
    // Covered items for the guard, echoed with their signatures.
    if (r.covered.isNotEmpty()) {
      val covered = JSONArray()
      for (c in r.covered) {
        val item = JSONObject()
          .put("id", c.id)
          .put("bookId", c.bookId)
          .put("kind", c.kind)
          .put("focus", c.focus)
          .put("hit", c.hit)
          .put("sig", JSONArray(c.sig))
        val answer = JSONArray()
        for (p in c.answer) answer.put(pageLines(p))
        item.put("answer", answer)
        if (c.key != null) item.put("key", c.key)
        c.keyOption?.let { item.put("keyOption", pageLines(it)) }
        // appChecks is written only when true. False is sent by omission.
        if (c.appChecks) item.put("appChecks", true)
        covered.put(item)
      }
      root.put("covered", covered)
    }
    // passages is always emitted, as [] when there are none.
    val passages = JSONArray()
    for (p in r.passages) {
      passages.put(
        JSONObject()
          .put("id", p.id)
          .put("bookId", p.bookId)
          .put("pageId", p.pageId)
          .put("revision", p.revision ?: JSONObject.NULL)
          .put("lineKeys", JSONArray(p.lineKeys)),
      )
    }
    root.put("passages", passages)
    // The optional native-log intent.
    if (r.log != null) root.put("log", AskLog.json(r.log))
    return root.toString()
  }

  /** The backend's "handled locally" signal on a successful reply. Absent or
   *  unparseable ⇒ false. */
  fun logged(text: String): Boolean =
    runCatching { JSONObject(text).opt("logged") == true }.getOrDefault(false)

  /** The terminal discriminated reply. Any non-conforming shape throws Invalid. */
  fun reply(text: String, sent: AskAiRequest): AskAiReply {
    // Any parse failure is reported as Invalid, so callers see a single failure type for malformed
    // bodies.
    val obj = try { JSONObject(text) } catch (e: Exception) { throw ApiException.Invalid() }
    // status must be a JSON string. A missing or non-string status is invalid.
    val status = obj.opt("status") as? String ?: throw ApiException.Invalid()
    // A present non-boolean or a boolean contradicting the status fails closed; JSON null is ignored.
    val notInBook = obj.opt("notInBook")
    if (notInBook != null && notInBook != JSONObject.NULL) {
      // The notInBook flag must agree with the status. For example, status "answered" with
      // notInBook true is rejected, and so is status "notInBook" with notInBook false.
      if (notInBook !is Boolean || notInBook != (status == "notInBook")) throw ApiException.Invalid()
    }
    when (status) {
      "withheld" -> {
        // A withheld reply to a request that sent no covered items is invalid.
        if (sent.covered.isEmpty()) throw ApiException.Invalid()
        // Withheld only makes sense against covered items that were sent.
        return AskAiReply.Withheld
      }
      "declined" -> return AskAiReply.Declined
      "notInBook" -> return AskAiReply.NotInBook
      "wellbeing" -> {
        val raw = obj.opt("care") as? String
        // A missing or unknown care level falls back to "urgent", never to "mild".
        val care = raw?.takeIf { it == CARE_MILD || it == CARE_URGENT } ?: CARE_URGENT
        // The tutor's phrasing is kept only for "mild", after wireSafe + trim +
        // cap; a missing/empty field leaves it null.
        val answer = if (care == CARE_MILD) {
          val a = obj.opt("answer") as? String
          a?.let { AskAiLogic.wireSafe(it).trim() }
            ?.takeIf { it.isNotEmpty() }
            ?.take(MAX_CARE_TEXT)
        } else null
        return AskAiReply.Wellbeing(care = care, text = answer)
      }
      "answered" -> Unit
      else -> throw ApiException.Invalid()
    }
    val answer = obj.opt("answer") as? String
    // The answer must be non-blank and at most MAX_ANSWER (1500) characters. Unlike the care text,
    // it is rejected, not truncated.
    if (answer.isNullOrBlank() || answer.length > MAX_ANSWER) throw ApiException.Invalid()
    // The citations key must be an array, even when the answer is allowed to be uncited.
    val array = obj.opt("citations") as? JSONArray ?: throw ApiException.Invalid()
    val liveIds = sent.passages.map { it.id }.toSet()
    // One non-string entry in citations rejects the whole reply. It is not skipped.
    val citations = (0 until array.length()).map { index ->
      array.opt(index) as? String ?: throw ApiException.Invalid()
    }
    // An absent or null source means "book"; anything else must be a known origin.
    val originRaw = obj.opt("source")
    val origin = if (originRaw == null || originRaw == JSONObject.NULL) ORIGIN_BOOK else {
      val s = originRaw as? String ?: throw ApiException.Invalid()
      if (s !in ORIGINS) throw ApiException.Invalid()
      s
    }
    // Only the exact boolean true marks a brief answer.
    val brief = obj.opt("brief") == true
    // Citations: empty only for a general or brief answer, at most MAX_CITATIONS,
    // each one a sent passage, no duplicates.
    if (citations.isEmpty() && origin != ORIGIN_GENERAL && !brief) throw ApiException.Invalid()
    // More than MAX_CITATIONS (3) citations is invalid, even when every id is valid.
    if (citations.size > MAX_CITATIONS) throw ApiException.Invalid()
    // A citation to any passage id not sent in this request makes the whole reply invalid.
    if (citations.any { it !in liveIds }) throw ApiException.Invalid()
    // Duplicate citation ids make the reply invalid. For example, ["a","a"] fails even though "a"
    // was sent.
    if (citations.distinct().size != citations.size) throw ApiException.Invalid()
    val turnObj = obj.opt("turn") as? JSONObject
    // Any guard value other than exactly "covered" is treated as no guard.
    val guard = if (obj.opt("guard") == GUARD_COVERED) GUARD_COVERED else null
    // The named guard item; kept only when it matches an item we sent.
    val guardIdRaw = obj.opt("guardId") as? String
    // A guardId is kept only alongside guard "covered" and only if it names a covered item from
    // this request. Otherwise it is dropped rather than rejected.
    val guardId = if (guard != null && guardIdRaw != null &&
      sent.covered.any { it.id == guardIdRaw }
    ) {
      guardIdRaw
    } else {
      null
    }
    // The drawing is read only when the request offered sceneCaps.
    val draw = if (sent.sceneCaps != null) {
      // A drawing in the reply is ignored unless this request offered sceneCaps.
      AskDrawJson.reply(obj.opt("drawing"))
    } else {
      null
    }
    val sig = sig(obj)
    val memo = memo(turnObj)
    return AskAiReply.Answered(
      answer,
      citations,
      origin,
      sig,
      memo,
      chips(obj.opt("followups")),
      brief,
      obj.opt("analogy") == true,
      guard,
      // The paired check, only when well-formed, else null.
      check(obj.opt("check")),
      // The verdict is "right", "wrong" or null.
      (obj.opt("verdict") as? String)
        ?.takeIf { it == VERDICT_RIGHT || it == VERDICT_WRONG },
      historyKept(obj.opt("historyKept")),
      guardId,
      draw?.drawing,
      draw?.outcome,
      draw?.code,
    )
  }

  /** The turn's `memo` summary, or null when absent, blank or longer than MAX_MEMO. */
  private fun memo(turn: JSONObject?): String? =
    (turn?.opt("memo") as? String)?.takeIf { it.isNotBlank() && it.length <= MAX_MEMO }

  /** The follow-up chips. Non-array/missing → []; of the first 8 entries,
   *  non-string, control-character, empty, over-MAX_CHIP or duplicate items are
   *  skipped; at most MAX_CHIPS are kept. */
  fun chips(v: Any?): List<String> {
    val array = v as? JSONArray ?: return emptyList()
    val kept = ArrayList<String>()
    // Only the first 8 entries are looked at. If those 8 are all skipped, a valid 9th entry is
    // still not kept, and the result is [].
    for (i in 0 until minOf(array.length(), 8)) {
      val item = array.opt(i) as? String ?: continue
      // A chip containing any control character is dropped whole before cleaning, not cleaned into
      // something usable.
      if (item.any { it.isISOControl() }) continue
      val cleaned = AskLogic.clean(item)
      if (cleaned.isEmpty() || cleaned.length > MAX_CHIP) continue
      if (cleaned in kept) continue
      kept.add(cleaned)
      if (kept.size == MAX_CHIPS) break
    }
    return kept
  }

  /** The reply `check` slot: the paired check, or null. The value must parse as
   *  a number and hint/working must be present within their caps, else null;
   *  the unit is optional. Text is sanitized and capped, never reconstructed. */
  fun check(v: Any?): AskCheck? {
    val rawCheck = v as? JSONObject ?: return null
    val rawValue = rawCheck.opt("value")
    val valueString = when (rawValue) {
      is Number -> rawValue.toString()
      is String -> rawValue.trim()
      else -> return null
    }
    val value = AskNumbers.parse(valueString) ?: return null
    // The unit is optional. A blank value or one longer than 16 characters becomes null without
    // rejecting the check.
    val unit = (rawCheck.opt("unit") as? String)
      ?.trim()?.takeIf { it.isNotEmpty() && it.length <= 16 }
    val hint = (rawCheck.opt("hint") as? String)?.let { AskAiLogic.wireSafe(it).trim() }
      ?.takeIf { it.isNotEmpty() && it.length <= 400 } ?: return null
    val working = (rawCheck.opt("working") as? String)?.let { AskAiLogic.wireSafe(it).trim() }
      ?.takeIf { it.isNotEmpty() && it.length <= 800 } ?: return null
    // Up to 2 traps, each validated on its own; invalid traps are dropped and
    // the check itself stays.
    val traps = ArrayList<AskTrap>()
    val rawTraps = rawCheck.opt("traps") as? JSONArray
    if (rawTraps != null) {
      // Only the first 2 trap entries are considered. An invalid one is not replaced by a later
      // entry.
      for (i in 0 until minOf(rawTraps.length(), 2)) {
        val t = rawTraps.opt(i) as? JSONObject ?: continue
        val rawTrapValue = t.opt("value")
        val trapString = when (rawTrapValue) {
          is Number -> rawTrapValue.toString()
          is String -> rawTrapValue.trim()
          else -> continue
        }
        val trapValue = AskNumbers.parse(trapString) ?: continue
        val why = (t.opt("why") as? String)?.let { AskAiLogic.wireSafe(it).trim() }
          ?.takeIf { it.isNotEmpty() && it.length <= 200 } ?: continue
        traps.add(AskTrap(value = trapValue, text = trapString, why = why))
      }
    }
    return AskCheck(
      value = value, valueText = valueString, unit = unit, hint = hint,
      working = working, traps = traps,
    )
  }

  /** `historyKept` is diagnostic only. Tolerant: a whole number in 0..99 is
   *  kept; a non-number, fractional or out-of-range value → 0. */
  private fun historyKept(v: Any?): Int {
    val n = (v as? Number)?.toDouble() ?: return 0
    // For example, 3.0 becomes 3, while 3.5, -1 and 100 all become 0.
    return if (n == kotlin.math.floor(n) && n in 0.0..99.0) n.toInt() else 0
  }

  private fun sig(o: JSONObject): String? {
    val turn = o.opt("turn") as? JSONObject ?: return null
    val sig = turn.opt("sig") as? String ?: return null
    // The signature must be 1..MAX_SIG characters of printable ASCII with no space. A single space
    // or a non-ASCII character drops it to null.
    return if (sig.length in 1..MAX_SIG && sig.all { it.code in 33..126 }) sig else null
  }

  /** The structured problem envelope's `code`. A null, non-JSON or code-less body is null. */
  fun problemCode(text: String?): String? = text?.let {
    // A blank code is treated the same as no code.
    runCatching { JSONObject(it).opt("code") as? String }.getOrNull()?.takeIf { c -> c.isNotBlank() }
  }

  /**
   * This returns null for a null body, a non-JSON body, or a missing or non-boolean retryable
   * field.
   */
  fun problemRetryable(text: String?): Boolean? = text?.let {
    runCatching { JSONObject(it).opt("retryable") as? Boolean }.getOrNull()
  }

  /** Maps the final transport outcome to a specific Ask-AI failure. */
  fun failure(e: ApiException): AskAiState.Failed = when (e) {
    is ApiException.Offline -> AskAiState.Failed(AskAiFailure.Offline, retryable = true)
    is ApiException.TimedOut -> AskAiState.Failed(AskAiFailure.Timeout, retryable = true)
    is ApiException.Http -> {
      // A 504 or a TIMEOUT code is shown as a timeout.
      val timeout504 = e.status == 504 || e.code == "TIMEOUT"
      // Order matters here. A 504 or TIMEOUT is checked before the specific codes, so a 504 that
      // carries STALE_CODE still maps to Timeout.
      val mapped =
        when {
          // Timeouts default to retryable when the server says nothing. The fallback branch below
          // defaults to not retryable.
          timeout504 -> AskAiState.Failed(AskAiFailure.Timeout, retryable = e.retryable ?: true)
          e.code == "PROVIDER_DISABLED" ->
            AskAiState.Failed(AskAiFailure.Provider, retryable = false)
          // Book-linked AI is off or forbidden.
          e.code in BOOK_OFF_CODES ->
            AskAiState.Failed(AskAiFailure.BookOff, retryable = false)
          // No passage is allowed for this request.
          e.code == NO_ALLOWED_CODE ->
            AskAiState.Failed(AskAiFailure.NothingAllowed, retryable = false)
          // The content moved out from under the captured releaseId.
          e.code == STALE_CODE ->
            AskAiState.Failed(AskAiFailure.Stale, retryable = false)
          else ->
            AskAiState.Failed(AskAiFailure.Provider, retryable = e.retryable ?: false)
        }
      // A failure the server reported as logged is marked as such.
      if (e.logged) mapped.copy(logged = true) else mapped
    }
    is ApiException.Invalid -> AskAiState.Failed(AskAiFailure.Provider, retryable = false)
    is ApiException.Disabled -> AskAiState.Failed(AskAiFailure.Provider, retryable = false)
  }
}
