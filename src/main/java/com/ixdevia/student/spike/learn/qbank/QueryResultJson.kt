/*
 * Turns a QueryResult or a ParsedQuery into a JSON string by building insertion-ordered maps and
 * handing them to QJson.write, so keys come out in the order they are set. The stored filtersJson
 * string is parsed back with QJson.parseObject so that filters nest as an object and not as an
 * escaped string. The private helpers scopeJson and itemJson build the nested scope and item maps
 * for the query result.
 */
package com.ixdevia.student.spike.learn.qbank

import com.ixdevia.student.spike.learn.index.DisplayRef

/**
 * The reason, error, unsupported, sort, cursor and anchorYear keys are always written, and hold
 * null when the field is absent; the frequency boolean becomes the label "counted" or "no-data".
 */
fun QueryResult.toJson(): String {
    val o = linkedMapOf<String, Any?>()
    o["queryVersion"] = "query-1"
    o["filters"] = QJson.parseObject(filtersJson)
    o["scope"] = scopeJson(scope)
    o["reason"] = reason; o["error"] = error; o["unsupported"] = unsupported
    o["candidates"] = candidates.map { linkedMapOf("dimension" to it.dimension, "id" to it.id, "label" to it.label) }
    o["total"] = total
    o["facets"] = facets.map { linkedMapOf("dimension" to it.dimension, "value" to it.value, "count" to it.count) }
    o["items"] = items.map { itemJson(it) }
    o["sort"] = sort
    o["cursor"] = cursor
    o["frequency"] = if (frequency) "counted" else "no-data"
    o["anchorYear"] = anchorYear
    o["anchorBasis"] = anchorBasis
    return QJson.write(o)
}

/** The ParsedQuery → JSON. */
fun ParsedQuery.toJson(): String {
    val o = linkedMapOf<String, Any?>()
    o["filters"] = QJson.parseObject(filtersJson)
    // Each chip's from and to offsets are written together as a two-element span list.
    o["chips"] = chips.map { linkedMapOf("dimension" to it.dimension, "value" to it.value, "label" to it.label, "span" to listOf(it.from, it.to)) }
    o["leftover"] = leftover
    o["candidates"] = candidates.map { linkedMapOf("dimension" to it.dimension, "id" to it.id, "label" to it.label) }
    o["error"] = error
    o["routed"] = routed
    return QJson.write(o)
}

/**
 * Grouping by the bookId and editionId pair means that two rows for the same edition, one
 * installed and one not, become a single entry with installed false, since installed is true only
 * when all of its rows are installed.
 */
private fun scopeJson(s: QueryScope): Map<String, Any?> {
    // Each book once: scope rows sharing the same bookId + editionId are grouped into one entry.
    val booksOut = s.books.groupBy { it.chapter.bookId to it.chapter.editionId }.map { (k, parts) ->
        linkedMapOf<String, Any?>(
            "bookId" to k.first, "editionId" to k.second,
            // The non-empty book chapter ids of the grouped rows.
            "bookChapterIds" to parts.map { it.chapter.bookChapterId }.filter { it.isNotEmpty() },
            "installed" to parts.all { it.installed },
        )
    }
    return linkedMapOf(
        "books" to booksOut,
        "papersHeld" to s.papersHeld.map { (id, c) -> linkedMapOf("examPaperId" to id, "completeness" to c) },
        "calendar" to if (s.calendar) "covered" else "none",
        // Missing sittings; institutionId/unitId are only written when set.
        "missing" to s.missing.map { m ->
            linkedMapOf<String, Any?>(
                "examId" to m.examId,
                *listOfNotNull(
                    m.institutionId?.let { "institutionId" to it },
                    m.unitId?.let { "unitId" to it },
                ).toTypedArray(),
                "startYear" to m.startYear, "endYear" to m.endYear,
            )
        },
        "partsNotInstalled" to s.partsNotInstalled,
        "unparsedSources" to s.unparsedSources,
        "unreviewed" to s.unreviewed,
        "excludedByRights" to s.excludedByRights,
        "heldYears" to s.heldYears,
    )
}

/**
 * The part, canonicalGroupId, timesAskedInFilter, timesAskedAll and score keys are left out when
 * null instead of being written as null. Inside each let block, it is the unwrapped value and not
 * the item.
 */
private fun itemJson(it: QueryItem): Map<String, Any?> {
    val o = linkedMapOf<String, Any?>()
    o["canonicalQuestionId"] = it.q.canonicalQuestionId
    it.q.part?.let { o["part"] = it }
    it.canonicalGroupId?.let { o["canonicalGroupId"] = it }
    o["matched"] = it.matched
    o["matchedSourceIds"] = it.matchedSourceIds
    o["matchedOccurrenceIds"] = it.matchedOccurrenceIds
    // display — the occurrence and its page location; "reference-only" when none.
    o["display"] = it.display?.let { d ->
        linkedMapOf(
            "occurrenceId" to d.occurrenceId,
            "bookId" to d.bookId, "editionId" to d.editionId,
            "pageId" to it.displayPage?.pageId?.takeIf { p -> p.isNotEmpty() },
            "printedLabel" to it.displayPage?.printedLabel,
        )
    } ?: "reference-only"
    // reference — written only when the item has one.
    it.reference?.let { r ->
        o["reference"] = linkedMapOf("bookId" to r.bookId, "pageId" to r.pageId.takeIf { p -> p.isNotEmpty() }, "printedLabel" to r.printedLabel)
    }
    o["printings"] = it.printings
    o["books"] = it.books
    it.timesAskedInFilter?.let { o["timesAskedInFilter"] = it }
    it.timesAskedAll?.let { o["timesAskedAll"] = it }
    // The flags are copied into a List before they are written.
    o["flags"] = it.flags.toList()
    it.score?.let { o["score"] = it }
    return o
}
