package com.ixdevia.student.spike.learn.qbank

import com.ixdevia.student.spike.learn.bookdata.SearchKey
import com.ixdevia.student.spike.learn.bookdata.Token
import org.json.JSONObject

/* ============================================================================
   SHARED HELPERS. All are deterministic pure functions.
   ============================================================================ */
object QFold {
  val ALIAS_SUFFIXES = listOf(
    "\u09df\u09c7\u09b0", "\u098f\u09b0", "\u09c7\u09b0", "\u09a4\u09c7",
    "\u0995\u09c7", "\u09b0", "\u098f", "\u09c7",
  )

  fun key1(s: String): String = SearchKey.key1(s)

  fun tokens(folded: String): List<Token> = SearchKey.tokens(folded)

  fun tokenJoinKey(text: String): String = tokens(key1(text)).joinToString("") { it.text }

  /** Names object (or title when names is falsy): bn first, then en. */
  fun nameBn(o: JSONObject?): String? {
    // Title is consulted only when names is falsy. A truthy non-object names value returns null.
    val names = QJson.v(o, "names")?.takeIf { QJson.truthy(it) }
      ?: QJson.v(o, "title")?.takeIf { QJson.truthy(it) }
    if (names !is JSONObject) return null
    val bn = QJson.v(names, "bn")
    if (QJson.truthy(bn)) return QJson.jsString(bn)
    val en = QJson.v(names, "en")
    if (QJson.truthy(en)) return QJson.jsString(en)
    return null
  }

  private fun hasDigit(s: String): Boolean = s.any { it in '0'..'9' }

  /**
   * Alias lookup with a guarded Bengali-suffix fallback. Exact key first. If no
   * exact hit: return null outright when the key contains a digit, otherwise try
   * stripping one known suffix, in list order, and return the first hit.
   * A digit-containing key therefore never strips to a shorter alias key.
   */
  fun lookupKey(ai: AliasIndex, key: String): List<AliasHit>? {
    // An exact hit wins even when a suffix-stripped key would also match.
    ai.index[key]?.let { return it }
    if (hasDigit(key)) return null
    for (suffix in ALIAS_SUFFIXES) {
      // The strict length check keeps the stripped key non-empty. Each entry sits before any
      // shorter entry it ends with, so the longest matching suffix is tried first.
      if (key.length > suffix.length && key.endsWith(suffix)) {
        val stripped = key.substring(0, key.length - suffix.length)
        ai.index[stripped]?.let { return it }
      }
    }
    return null
  }

  fun resolveAliasValue(ai: AliasIndex, value: String, dimension: String): List<AliasHit> {
    val tk = tokens(key1(value))
    // Values that fold to no tokens or to more than four tokens never resolve to an alias.
    if (tk.isEmpty() || tk.size > 4) return emptyList()
    val key = tk.joinToString("") { it.text }
    return (lookupKey(ai, key) ?: emptyList()).filter { it.dimension == dimension }
  }

  /** Pivot year window, leaning backward from anchorYear + 1. yy is Western 2-digit. */
  fun pivotYear(yy: Int, anchorYear: Int?): Int? {
    if (anchorYear == null) return null
    // The result always falls in anchorYear - 98 .. anchorYear + 1. With anchor 2024: yy 25 gives
    // 2025, yy 30 gives 1930, yy 99 gives 1999.
    return anchorYear + 1 - (anchorYear + 1 - yy).mod(100)
  }

  /**
   * Only ASCII digits change, to U+09E6..U+09EF, so '7' becomes U+09ED. Signs and dots stay.
   */
  fun bnDigits(n: Any): String = n.toString().map { c -> if (c in '0'..'9') (0x09E6 + (c - '0')).toChar() else c }.joinToString("")

  /** Plain string comparison, normalized to -1, 0 or 1. */
  fun cmp(a: String, b: String): Int = when {
    a < b -> -1
    a > b -> 1
    else -> 0
  }
  val DIMENSION_ORDER = listOf("institution", "unit", "exam", "family", "category", "author", "topic")

}
