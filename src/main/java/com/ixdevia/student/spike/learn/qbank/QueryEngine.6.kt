package com.ixdevia.student.spike.learn.qbank

import java.math.BigInteger
import org.json.JSONObject

class QueryEngine(
  private val policy: String, model: Model,
) {
  private val model = model

  private class PUnit(
    val part: String?, val occs: List<Occ>,
  )

  private class AnswerState(
    val agreement: String?, val printed: Boolean, val solution: Boolean,
    val keySupport: Int, val autoGradable: Boolean,
  )

  private class Anchor(
    val year: Int?, val basis: String,
  )

  private class Display(
    val occ: Occ, val referenceOnly: Boolean,
    val pageId: String?, val printedLabel: String?,
  )

  private class Input(
    val filters: JSONObject, val text: String?,
    val groupBy: String?, val sort: String?, val cursor: String?,
    val limit: Int?,
  )

  // Runs a query: collects the matching questions and their occurrences, sorts and pages the
  // resulting rows, and builds the result.
  private fun execute(q: Input, sort: String, ctx: Ctx): QueryResult {
    val f = ctx.f
    ctx.topicSet = f.get("topic")?.let { topics ->
      val s = mutableSetOf<String>()
      topics.map { id -> s.addAll(descendants(id)) }; s
    }
    ctx.outcomeSet = f.get("outcome")?.let { outcomes ->
      val topics = mutableSetOf<String>()
      model.nodes.values.filter { n ->
        QJson.objects(n, "outcomeRefs").any {
          QJson.v(it, "itemId") in outcomes && linkOk(Link.of(it))
        }
      }.map { topics.addAll(descendants(QJson.jsString(QJson.v(it, "topicId")))); }
      topics
    }
    val matched = mutableListOf<Row>()
    var failTuples = 0
    for (c in model.active) {
      val oc = c.occs.filter { matchOcc(it, ctx) }; if (oc.isEmpty()) continue
      val st = answerState(c)
      // This is a set, so a failed source reached through several units or occurrences is counted
      // once.
      val fails = mutableSetOf<Src>()
      unitsOf(oc, ctx.partFilter).map { u ->
        if (!passC(c, u, ctx, st)) return@map
        u.occs.forEach { o -> o.sources.forEach { s -> if (s.status == "failed") fails.add(s) } }
      }
      failTuples += fails.size
      val matchedOcc = mutableListOf<Occ>()
      val matchedSrcs = mutableListOf<Src>()
      for (o in oc) {
        if (!ctx.hasS) {
          matchedOcc.add(o); continue
        }
        val hit = o.sources.filter { matchSource(it, ctx) }
        if (hit.isNotEmpty()) {
          matchedOcc.add(o); matchedSrcs.addAll(hit)
        }
      }
      if (matchedOcc.isEmpty()) continue
      for (u in unitsOf(matchedOcc, ctx.partFilter)) {
        if (!passC(c, u, ctx, st)) continue
        val srcs = matchedSrcs.filter { s -> u.occs.any { it === s.occ } }
        val all = if (ctx.hasS) srcs else u.occs.flatMap { it.sources }
        val qt = all.filter { it.countable }
        val timesAll = timesAllOf(c)
        // Without source filters, tIn is the question's total times asked. With them, it is the
        // number of distinct tuples among the countable matched sources.
        val tIn = if (ctx.hasS) qt.map { it.tuple }.toSet().size else timesAll
        val minTimes = f.minTimesAsked
        if (minTimes != null && tIn < minTimes) continue
        matched.add(
          Row(
            c, u.part, u.occs, srcs, all, st, timesAll, tIn,
            qt.mapNotNull { it.sortYear }.maxOrNull(), display(c, u.occs, ctx.hasO || u.part != null)
          )
        )
      }
    }
    val unavailable = mutableSetOf<String>(); var refOnly = 0
    matched.map { r ->
      if (r.d.referenceOnly) {
        refOnly += 1
      } else if (!installed(r.d.occ)) {
        unavailable.add(r.d.occ.bookId)
      }
    }
    var ranked = matched.toList()
    if (q.text != null) {
      val qkey = QFold.tokens(QFold.key1(q.text)).map { it.text }
      // Under a text query, rows with no bm25 score are dropped.
      ranked = ranked.mapNotNull { r ->
        val s = bm25(r.c.id, qkey); if (s != null) {
          r.score = s; r
        } else null
      }
    }
    val dence = Comparator<Row> { a, b ->
      var r = QFold.cmp(a.c.id, b.c.id)
      if (r == 0) r = QFold.cmp(a.part ?: "", b.part ?: "")
      r
    }
    /**
     * Rows without a year sort last, and the rest sort newest year first.
     */
    val newest = compareBy<Row>({ it.newest == null },
      { -(it.newest ?: 0) })
    var cmp: Comparator<Row> =
      when (sort) {
        "most-asked" -> compareByDescending<Row> { it.timesIn }.then(newest).then(dence)
        "printed" -> compareBy<Row> { row ->
          f.bookRef.mapIndexedNotNull { _, bookId ->
            row.occs.firstNotNullOfOrNull { o ->
              o.printed.firstNotNullOfOrNull { if (it.book == bookId) it.number else null }
            }
          }.firstOrNull() ?: Int.MAX_VALUE
        }.then(dence)
        "topic" -> dence
        "relevance" -> compareByDescending<Row> { it.score ?: 0L }.then(newest).then(dence)
        else -> newest.then(dence)
      }
    ranked = ranked.sortedWith(cmp).toMutableList()
    val page = mutableListOf<Row>(); val ids = mutableSetOf<String>()
    ranked.map { r ->
      val key = "${r.c.id}#${r.part ?: ""}"
      if (ids.contains(key)) return@map
      val group = r.c.canonicalGroupId
      // A whole-question row of a canonical group stands for all members of that group.
      if (group != null && r.part == null) {
        model.groupMembers[group].orEmpty().map { gid ->
          val k = "$gid#"
          if (ids.contains(k)) return@map
          // An already ranked member row is pulled up next to its group's whole-question row
          // instead of keeping its own rank.
          val live = ranked.lastOrNull { "${it.c.id}#${it.part ?: ""}" == k }
          if (live != null) {
            page.add(live.copy(true)); ids.add(k)
            return@map
          }
          // A member with no matching row gets a placeholder with no occurrences and tIn 0. Its
          // last argument is false, so the filter below keeps it out of facets and scope.
          val member = model.activeById[gid] ?: return@map
          page.add(
            Row(
              member, null, listOf(), listOf(), listOf(), answerState(member), timesAllOf(member),
              0,
              null, displayDefault(member), false
            )
          )
          ids.add(k)
        }
        return@map
      }
      ids.add(key); page.add(r.copy(true))
    }
    val m = page.filter { it.matched }
    val facets = computeFacets(m, q.groupBy, ctx.hasS)
    var unreviewed = 0
    if (policy == "preview" && page.isNotEmpty()) {
      for (x in page) {
        if (flagsOf(x).contains("unreviewed")) {
          unreviewed += 1
        }
      }
    }
    val scope = buildScope(ctx, m, failTuples, refOnly, unavailable, unreviewed)
    var empty: String? = null
    if (page.isEmpty()) {
      empty = "EMPTY"
      // NOT_HELD means no active question has any source matching the source filters at all.
      if (ctx.hasS && model.active.none { c -> c.occs.any { it.sources.any { s -> matchSource(s, ctx) } } }) {
        empty = "NOT_HELD"
      }
    }
    /**
     * The page size defaults to 50 and is clamped to 1..200, so a limit of 0 gives 1 and 500 gives
     * 200.
     */
    val pageSize = maxOf(1, minOf(200, q.limit ?: 50))
    /**
     * A cursor is "o:" plus digits. BigInteger parses any length of digits, and offsets of 2^31 or
     * more clamp to Int.MAX_VALUE, which gives an empty slice. A missing or malformed cursor
     * starts at 0.
     */
    val start = CURSOR.matchEntire(q.cursor ?: "")?.groupValues?.get(1).let { v ->
      if (v != null) BigInteger(v).let { if (it.bitLength() < 31) it.toInt() else Int.MAX_VALUE } else 0
    }
    /**
     * The end index is computed in Long so that start plus pageSize cannot overflow when start is
     * near Int.MAX_VALUE.
     */
    val slice = if (start >= page.size) emptyList() else page.subList(start,
      minOf(page.size.toLong(), start.toLong() + pageSize).toInt())
    /**
     * For example, with 120 rows, start 0 and pageSize 50, nextCursor is "o:50". At start 100 it
     * is null.
     */
    return result(
      f, scope,
      emptyState = empty, total = page.size, facets = facets, items = slice.map { item(it) },
      sort = sort, nextCursor = if ((start.toLong() + pageSize < page.size)) "o:${start + pageSize}" else null,
      anchor = ctx.anchor
    )
  }

  companion object {
    private val CURSOR: kotlin.text.Regex = Regex("""^o:(\d+)$""")
  }
}
