/*
 * Maps supported filter keys and a BankFilters value onto filter-bar chips. visible decides which
 * chips appear. active and label then take one chip and the filters, and label hands off to one
 * builder per chip. Each builder returns a fixed placeholder when its filter is empty. Raw ids go
 * through the caller's name lookup, and the raw id is kept when the lookup returns null.
 */
package com.ixdevia.student.spike.bank

import org.json.JSONArray
import org.json.JSONTokener

object BankChips {
  /** Chips shown for the supported filter keys, in a fixed order: exam → year → kind → more. */
  fun visible(supported: Set<String>): List<BankChip> = buildList {
    // Any one of the listed keys is enough to add the chip, and each chip is added at most once.
    if ("institution" in supported || "exam" in supported) add(BankChip.Exam)
    if ("years" in supported || "lastYears" in supported) add(BankChip.Year)
    if ("kind" in supported) add(BankChip.Kind)
    if (listOf("part", "topic", "book").any { it in supported }) add(BankChip.More)
  }

  fun active(chip: BankChip, f: BankFilters): Boolean = when (chip) {
    BankChip.Exam -> f.hasIdentity
    BankChip.Year -> f.hasYears
    BankChip.Kind -> f.kind.isNotEmpty()
    BankChip.More -> f.moreCount > 0
  }

  /**
   * Institution, exam and family values are joined in that order. Only the first is shown,
   * followed by a count of the rest; three values give "first +2".
   */
  fun examLabel(f: BankFilters, name: (axis: String, value: String) -> String?): String {
    val parts = f.institution.map { name("institution", it) ?: it } +
      f.exam.map { name("exam", it) ?: it } +
      f.family.map { name("family", it) ?: it }
    if (parts.isEmpty()) return "পরীক্ষা"
    val first = parts[0]
    // A unit suffix appears only when there is exactly one institution and exactly one unit.
    val unit = if (f.unit.size == 1 && f.institution.size == 1) " · ${name("unit", f.unit[0]) ?: f.unit[0]}" else ""
    val more = if (parts.size > 1) " +${BankCopy.n(parts.size - 1)}" else ""
    return "$first$unit$more"
  }

  fun yearLabel(f: BankFilters, anchorYear: Int?, anchorBasis: String?): String = when {
    // yearFrom takes precedence over lastYears. When yearTo is missing, the range is a single
    // year.
    f.yearFrom != null -> BankCopy.yearRange(f.yearFrom, f.yearTo ?: f.yearFrom)
    f.lastYears != null -> {
      val n = BankCopy.n(f.lastYears)
      val base = if (anchorBasis == "calendar") "পরীক্ষার তালিকা ধরে শেষ $n বছর" else "হাতে থাকা শেষ $n বছর"
      // With anchor A and lastYears 3, the range is A-2..A, covering three years inclusive.
      // Without an anchor, only the base text is shown.
      anchorYear?.let { BankCopy.yearRange(it - f.lastYears + 1, it) + " · $base" } ?: base
    }
    else -> "সাল"
  }

  fun kindLabel(f: BankFilters): String =
    if (f.kind.isEmpty()) "ধরন" else f.kind.joinToString(" · ") { BankCopy.KIND_LABELS[it] ?: it }

  fun moreLabel(f: BankFilters): String =
    if (f.moreCount == 0) "অংশ, টপিক, বই" else "অংশ, টপিক, বই · ${BankCopy.n(f.moreCount)}"

  fun label(chip: BankChip, f: BankFilters, anchorYear: Int?, anchorBasis: String?, name: (String, String) -> String?): String =
    when (chip) {
      BankChip.Exam -> examLabel(f, name)
      BankChip.Year -> yearLabel(f, anchorYear, anchorBasis)
      BankChip.Kind -> kindLabel(f)
      BankChip.More -> moreLabel(f)
    }

  /** Accessibility description: the label, whether the chip is on, and a tap hint. */
  fun description(label: String, active: Boolean): String =
    "$label · ${if (active) "চালু আছে · বদলাতে চাপো" else "চালু নেই · বেছে নিতে চাপো"}"

  fun extraLabel(key: String, value: String, name: (axis: String, value: String) -> String?): String {
    // value is parsed as JSON. The result is a bare string, or the first element of an array if
    // that element is a string. Anything else, including a parse failure, gives null.
    fun first(): String? = runCatching {
      val t = JSONTokener(value).nextValue()
      when (t) { is String -> t; is JSONArray -> t.opt(0) as? String; else -> null }
    }.getOrNull()
    // Only author and category use the name lookup. A missing value or name falls back to the
    // generic text.
    return when (key) {
      "author", "category" -> first()?.let { name(key, it) } ?: "আরও একটি শর্ত"
      "item", "formula" -> "বইয়ের বাছাই করা অংশ"
      "line" -> "বইয়ের বাছাই করা লাইন"
      else -> "আরও একটি শর্ত"
    }
  }
}
