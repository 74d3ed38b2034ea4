package com.ixdevia.student.spike.reader

import com.ixdevia.student.spike.learn.bookdata.Line
import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.resources.PageBlock
import com.ixdevia.student.spike.resources.PageBlocks
import com.ixdevia.student.spike.resources.PageRes
import com.ixdevia.student.spike.resources.ResScope
import com.ixdevia.student.spike.resources.ResourcePlacement

/**
 * Reads resource placement input for the shelf: where topics start, which
 * answer group an occurrence belongs to, and a page's blocks.
 */
object ResourceReader {

  /** Each topic's earliest section start, ordered by page sequence and then
   *  line order (unknown pages or lines sort last). The first span seen for a
   *  topic wins; a topic whose span has no sections is absent. */
  fun starts(spans: List<TopicSpan>, shelf: BookShelf): Map<String, LineRef> {
    val out = LinkedHashMap<String, LineRef>()
    for (span in spans) {
      // An empty section list gives null here, so that topic is skipped. A page or line the shelf
      // can't resolve ranks at Int.MAX_VALUE, after every known one.
      val first = span.sections.map { it.from }.minWithOrNull(
        compareBy<LineRef>(
          { shelf.shelfPage(it.pageId)?.stub?.sequence ?: Int.MAX_VALUE },
          { shelf.line(it)?.order ?: Int.MAX_VALUE },
        ),
      ) ?: continue
      // Only the first span for a topic counts. A later span for the same topic is ignored even if
      // it starts earlier.
      out.putIfAbsent(span.topicId, first)
    }
    return out
  }

  /** The answer group an occurrence belongs to, searched across the pages of
   *  the given page's chapter — matched by `key` or by occurrence identity. */
  fun group(shelf: BookShelf, page: ShelfPage?, occurrenceId: String): AnswerGroup? {
    page ?: return null
    for (p in shelf.chapterPages(page.chapter)) {
      val groups = when (p.page) {
        // A page without a loaded body only has loose answer groups to search.
        null -> shelf.looseAnswerGroups(p.pageId)
        else -> shelf.answerGroups(p.pageId)
      }
      // Pages are searched in chapter order and the first match wins. A group matches when either
      // its key or its occurrence id equals the given id.
      groups.firstOrNull { it.key == occurrenceId || it.occurrenceId == occurrenceId }
        ?.let { return it }
    }
    return null
  }

  /**
   * The resource reader's page-mode input for one page: block slots from the
   * encoded layout, and for each answer group not yet revealed, the line keys
   * it holds on this page.
   */
  fun page(
    scope: ResScope,
    p: ShelfPage,
    lines: List<Line>,
    groups: List<AnswerGroup>,
    revealed: Set<String>,
    map: Map<String, LineRef>,
    ends: Set<String>,
  ): PageRes {
    // Only lines whose unit is exactly "heading" count as headed for the block layout.
    val headed = lines.filter { it.unit == "heading" }.map { it.ref.lineKey }.toSet()
    val blocks = PageBlocks.of(p.page?.blocksJson, lines.map { it.ref.lineKey }, headed)
    // Revealed groups are dropped. Each remaining group yields one slot, which is empty when none
    // of its refs fall on this page.
    val slots = groups
      .filter { it.key !in revealed }
      .map { g -> g.refs.filter { it.pageId == p.pageId }.map { r -> r.lineKey } }
    return ResourcePlacement.page(p.pageId, blocks, slots, scope.views, scope.settings.marks,
      map, ends) { v, spot -> scope.face(v, spot) }
  }

  /** The page's blocks alone. */
  fun blocks(p: ShelfPage, lines: List<Line>): List<PageBlock> {
    val headed = lines.filter { it.unit == "heading" }.map { it.ref.lineKey }.toSet()
    return PageBlocks.of(p.page?.blocksJson, lines.map { it.ref.lineKey }, headed)
  }
}
