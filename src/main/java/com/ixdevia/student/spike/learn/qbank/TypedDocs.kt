/*
 * Turns one parsed paper, plus an optional placement index, into the JSON documents of a RawPaper.
 * The only public entry point is build(). It first gathers topic evidence into two
 * insertion-ordered maps: one for whole items and one for single parts. It then writes the topic
 * map, books, question bank, exam papers, items and chapter set. Those maps decide where links
 * land: part links go to occurrence parts, item links keyed by a canonical question go to
 * canonical questions, and all other item links go to occurrences. Each call rebuilds all of this
 * from the paper, so nothing carries over between calls.
 */
package com.ixdevia.student.spike.learn.qbank

import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.bookdata.PaperData
import com.ixdevia.student.spike.learn.index.LearnIndex
import org.json.JSONArray
import org.json.JSONObject

/**
 * Assembles the typed documents from a parsed paper. The `topicLinks`
 * evidence is joined here from the mapping ([LearnIndex]) and the
 * overrides ([PaperData.topicIndex]).
 */
internal class TypedDocs(
    private val p: PaperData,
    /** Null when no index is available; only the overrides are joined then. */
    private val index: LearnIndex?,
) {

    /**
     * Maps a review flag to its status string; sources, answeredBy entries, occurrences, canonical
     * questions and items all use it.
     */
    private fun status(confirmed: Boolean) = if (confirmed) "confirmed" else "proposed"

    /**
     * Emits the LineRef values in list order; an empty list becomes an empty array, never a
     * missing key.
     */
    private fun refs(list: List<LineRef>) = JSONArray(list.map { it.value })

    /**
     * Every emitted topic link is primary and confirmed, whether it came from an index cell, an
     * excluded placement or an override, so the evidence source is not recorded in the output.
     */
    private fun link(topicId: String): JSONObject = JSONObject()
        .put("topicId", topicId)
        .put("role", "primary")
        .put("status", "confirmed")

    /**
     * Builds the link maps first because the topic, occurrence and canonical sections all read
     * them; the questions document is only serialized later, when the returned bankSource is
     * invoked.
     */
    fun build(): RawPaper {
        // Join the evidence: index placements, exclusions and topic overrides.
        val itemLinks = LinkedHashMap<String, LinkedHashSet<String>>()
        // Keys are "item#part", for example item "q1" with part "b" gives "q1#b"; the lookup when
        // writing occurrence parts rebuilds the same format, so both places must change together.
        val partLinks = LinkedHashMap<String, LinkedHashSet<String>>()
        // A null part sends the topic to the item map. The LinkedHashSet keeps one copy of a topic
        // reached by several routes, in first-seen order, so index topics precede override topics.
        fun add(item: String, part: String?, topic: String) {
            if (part == null) itemLinks.getOrPut(item) { linkedSetOf() }.add(topic)
            else partLinks.getOrPut("$item#$part") { linkedSetOf() }.add(topic)
        }
        // Each pooled question in each board cell links to that cell's subtopic. For exclusions,
        // the subtopic is the former cell id up to its first '~' ("s1~2" gives "s1"); an id with
        // no '~' is used whole. With a null index, both passes are skipped.
        index?.boards?.forEach { b ->
            b.cells.forEach { c -> c.pool.forEach { add(it.q.canonicalQuestionId, it.q.part, c.subtopicId) } }
        }
        // Excluded placements still link to the subtopic of their former cell.
        index?.excluded?.forEach { ex ->
            ex.formerCellId?.let { cell ->
                add(ex.q.canonicalQuestionId, ex.q.part, cell.substringBefore('~'))
            }
        }
        // Overrides run last; every (item, part) pair listed under a topic gets that topic.
        p.topicIndex.forEach { (topicId, entry) ->
            entry.questions.forEach { (item, part) -> add(item, part, topicId) }
        }

        // Item-level keys that are not canonical question ids are kept for occurrences whose
        // canonicalQuestionId equals the key; a key that matches neither a canonical question nor
        // any occurrence is dropped.
        val occLinks: Map<String, LinkedHashSet<String>> =
            itemLinks.filterKeys { it !in p.bank.canonical }

        // -----------------------------------------------------------------
        // topics
        // -----------------------------------------------------------------
        val topics = JSONObject()
            .put("paper", JSONObject().put("id", p.topicMap.paperId))
            .put("paperId", p.topicMap.paperId)
            .put(
                "nodes",
                JSONArray(p.topicMap.nodes.map { n ->
                    JSONObject()
                        .put("topicId", n.topicId)
                        .put("level", n.level.name.lowercase())
                        .put("parentId", n.parentId ?: JSONObject.NULL)
                        .put("order", n.order)
                        .put("title", JSONObject().put("bn", n.titleBn).also { t ->
                            n.titleEn?.let { t.put("en", it) }
                        })
                        .put("status", if (n.active) "active" else "retired")
                        .put("replacedBy", JSONArray(n.replacedBy))
                        .put("aliases", JSONArray(n.aliasKeys.map { k -> JSONObject().put("key", k) }))
                }),
            )

        // -----------------------------------------------------------------
        // books
        // -----------------------------------------------------------------
        val books = JSONObject().put(
            "books",
            JSONArray(p.books.values.map { b ->
                val profile = JSONObject().put("role", b.role).put("language", b.language)
                // Int.MAX_VALUE counts as "no rank", so the key is omitted instead of written as
                // that value.
                if (b.rank != Int.MAX_VALUE) profile.put("rank", b.rank)
                // A null class level leaves the key out of the profile.
                b.classLevel?.let { profile.put("classLevel", it) }
                // Only the display rights travel, plus the excerpt limit when set.
                val rights = JSONObject()
                    .put("textDisplay", b.rights.textDisplay)
                    .put("scanDisplay", b.rights.scanDisplay)
                    .put("figureDisplay", b.rights.figureDisplay)
                    .put("crossBookDisplay", b.rights.crossBookDisplay)
                // The excerpt block exists only when a per-item line limit is set; otherwise
                // rights holds just the four display flags.
                b.rights.maxLinesPerItem?.let {
                    rights.put("excerpt", JSONObject().put("maxLinesPerItem", it))
                }
                // Editions carry only chapter ids, and the current flag becomes "current" or
                // "superseded".
                JSONObject()
                    .put("bookId", b.bookId)
                    .put("title", b.title)
                    .put("authorIds", JSONArray(b.authorIds))
                    .put(
                        "editions",
                        JSONArray(b.editions.map { e ->
                            JSONObject()
                                .put("editionId", e.editionId)
                                .put("status", if (e.current) "current" else "superseded")
                                .also { o -> e.year?.let { o.put("year", it) } }
                                .put(
                                    "chapters",
                                    JSONArray(e.chapters.map { c -> JSONObject().put("bookChapterId", c.bookChapterId) }),
                                )
                        }),
                    )
                    .put("profile", profile)
                    .put("rights", rights)
            }),
        )

        // -----------------------------------------------------------------
        // questions — occurrences, canonical rollup, groups
        // -----------------------------------------------------------------
        val occurrencesJson = p.bank.occurrences.values.map { o ->
            val anchor = (o.stem + o.stimulus + o.options.flatMap { it.lines } + o.parts.flatMap { it.lines })
                .firstOrNull()
            // The anchor is the first line reference found in stem, then stimulus, then option
            // lines, then part lines. With no lines at all there is no bookOrder key. A missing
            // stub or line writes 0 for its field.
            val bookOrder = anchor?.let {
                JSONObject()
                    .put("orderBase", 0) // book-level order
                    .put("pageSequence", p.stubs[it.pageId]?.sequence ?: 0)
                    .put("lineOrder", p.lines.line(it)?.order ?: 0)
            }
            // This occurrence's printed key label and its answer line.
            val printed: JSONObject? = o.keyLabel?.let { label ->
                JSONObject().put("label", label).also { a ->
                    o.keyLine?.let { a.put("keyLine", it.value) }
                }
            }
            // Optional fields are written only when non-null. topicLinks begins empty and is
            // replaced after the canonical pass only for occurrences held in occLinks.
            JSONObject()
                .put("occurrenceId", o.occurrenceId)
                .put("bookId", o.bookId)
                .put("editionId", o.chapter.editionId)
                .put("bookChapterId", o.chapter.bookChapterId)
                .put("kind", o.kind)
                .put("canonicalQuestionId", o.canonicalQuestionId)
                .also { j -> o.subtype?.let { j.put("subtype", it) } }
                .also { j -> o.originId?.let { j.put("origin", JSONObject().put("originId", it)) } }
                .also { j -> o.groupId?.let { j.put("groupId", it) } }
                .also { j -> o.number?.let { j.put("number", it) } }
                .also { j -> bookOrder?.let { j.put("bookOrder", it) } }
                .also { j -> printed?.let { j.put("printedAnswer", it) } }
                .put("stem", refs(o.stem))
                .put("stimulus", refs(o.stimulus))
                .put(
                    "options",
                    JSONArray(o.options.map { op ->
                        JSONObject().put("label", op.label).put("lines", refs(op.lines))
                    }),
                )
                .put(
                    "parts",
                    JSONArray(o.parts.map { pt ->
                        // Part topics: the primary subtopic plus the part-level links.
                        val partTopics = LinkedHashSet<String>()
                        // The primary subtopic comes first, then part links, with duplicates
                        // collapsed; primary "s1" with links {s1, s2} gives [s1, s2].
                        pt.primarySubtopic?.let { partTopics.add(it) }
                        // The key is built from the occurrence's canonicalQuestionId and the part
                        // label, so it matches only evidence recorded under that same id and
                        // label.
                        partLinks["${o.canonicalQuestionId}#${pt.label}"]?.let { partTopics.addAll(it) }
                        JSONObject()
                            .put("label", pt.label)
                            .put("lines", refs(pt.lines))
                            .put("answer", refs(pt.answer))
                            .put("solution", refs(pt.solution))
                            .put("topicLinks", JSONArray(partTopics.map { link(it) }))
                            .also { pt.marks?.let { m -> it.put("marks", m) } }
                    }),
                )
                .put("solution", refs(o.solution))
                .put("answer", refs(o.answer))
                .put("sourceLines", refs(o.sourceLines))
                .put("sources", JSONArray(o.sources.map {
                    // The full source payload, straight from the source line as printed.
                    JSONObject()
                        .put("sourceId", it.sourceId)
                        .put("kind", it.kind)
                        .put("raw", it.raw)
                        .put("parse", JSONObject().put("status", it.parseStatus).put("fieldBasis", JSONObject(it.fieldBasis)))
                        .put("review", JSONObject().put("status", status(it.confirmed)))
                        .also { j -> it.institutionId?.let { v -> j.put("institutionId", v) } }
                        .also { j -> it.examId?.let { v -> j.put("examId", v) } }
                        .also { j -> it.unitId?.let { v -> j.put("unitId", v) } }
                        .also { j -> it.shift?.let { v -> j.put("shift", v) } }
                        .also { j -> it.format?.let { v -> j.put("format", v) } }
                        .also { j -> it.level?.let { v -> j.put("level", v) } }
                        .also { j ->
                            it.startYear?.let { sy ->
                                j.put("session", JSONObject().put("startYear", sy).put("endYear", it.endYear ?: sy))
                            }
                        }
                        .also { j -> it.sortYear?.let { v -> j.put("sortYear", v) } }
                        .also { j -> it.examPaperId?.let { v -> j.put("examPaperId", v) } }
                        .also { j ->
                            it.bookRefBookId?.let { bid ->
                                j.put("bookRef", JSONObject().put("bookId", bid).also { r -> it.bookRefYear?.let { y -> r.put("year", y) } })
                            }
                        }
                }))
                .put("topicLinks", JSONArray()) // filled in below for occurrences without a canonical question
                .put(
                    "answeredBy",
                    JSONArray(o.answeredBy.map {
                        // The part is written only when the answering reference names one.
                        JSONObject()
                            .put("itemId", it.itemId)
                            .put("status", status(it.confirmed))
                            .also { j -> it.part?.let { p -> j.put("part", p) } }
                    }),
                )
                .put("review", JSONObject().put("status", status(o.confirmed)))
        }

        // One document per canonical question, listing its occurrence ids as stored on the
        // canonical record.
        val canonicalJson = p.bank.canonical.values.map { c ->
            val occs = p.bank.occurrencesOf(c.canonicalQuestionId)
            // Canonical questions receive only item-level links; part-level links appear only
            // inside occurrence parts.
            val topics = itemLinks[c.canonicalQuestionId] ?: emptySet()
            // A canonical question with no occurrences stays "proposed"; with occurrences, one
            // unconfirmed occurrence is enough to make it "proposed".
            val confirmed = occs.isNotEmpty() && occs.all { it.confirmed }
            JSONObject()
                .put("canonicalQuestionId", c.canonicalQuestionId)
                .put("status", if (c.active) "active" else "retired")
                .put("replacedBy", JSONArray(c.replacedBy))
                .put("occurrences", JSONArray(c.occurrenceIds))
                .put("answer", JSONObject().put("agreement", c.agreement))
                .put("topicLinks", JSONArray(topics.map { link(it) }))
                .put("review", JSONObject().put("status", status(confirmed)))
                .also { j -> c.variantOf?.let { j.put("variantOf", it) } }
        }
        // Item-level links whose id is not a canonical question attach to the
        // occurrence directly.
        val occJsonWithLinks = occurrencesJson.map { o ->
            val cid = o.getString("canonicalQuestionId")
            // JSONObject.put returns the same object, so this updates the occurrence objects built
            // above instead of copying them.
            val topics = occLinks[cid] // null = none held
            // Without held links, the empty topicLinks array written earlier stays in place.
            if (topics == null) o else o.put("topicLinks", JSONArray(topics.map { link(it) }))
        }
        val questions = JSONObject()
            .put("occurrences", JSONArray(occJsonWithLinks))
            .put("canonicalQuestions", JSONArray(canonicalJson))
        // Groups: one document per occurrence-group.
        questions.put(
            "groups",
            JSONArray(p.bank.groups.values.map { g ->
                JSONObject()
                    .put("groupId", g.groupId)
                    .put("canonicalGroupId", g.canonicalGroupId)
                    .put("stimulus", refs(g.stimulus))
                    .put("occurrenceIds", JSONArray(g.occurrenceIds))
            }),
        )
        // The canonical group rolls up the canonical questions of its member
        // occurrences across all of its groups.
        val canonicalGroups = LinkedHashMap<String, LinkedHashSet<String>>()
        // Occurrence ids not found in the bank are skipped, and the set keeps each canonical
        // question once in first-seen order. For example, groups [o1, o2] and [o3] under one
        // canonical group, with o1 and o3 on c1 and o2 on c2, give [c1, c2].
        p.bank.groups.values.forEach { g ->
            canonicalGroups.getOrPut(g.canonicalGroupId) { linkedSetOf() }.addAll(
                g.occurrenceIds.mapNotNull { o -> p.bank.occurrences[o]?.canonicalQuestionId },
            )
        }
        // One entry per distinct canonical group id, in the order the groups were first met.
        questions.put("canonicalGroups", JSONArray(canonicalGroups.map { (gid, cqs) ->
            JSONObject().put("canonicalGroupId", gid).put("canonicalQuestionIds", JSONArray(cqs.toList()))
        }))

        // -----------------------------------------------------------------
        // exam papers
        // -----------------------------------------------------------------
        val examPapers = p.examPapers?.map { ep ->
            JSONObject()
                .put("examPaperId", ep.examPaperId)
                .put("completeness", JSONObject().put("value", ep.completeness))
                .put(
                    "tuple",
                    JSONObject()
                        .put("examId", ep.examId)
                        .put("session", JSONObject().put("startYear", ep.startYear).put("endYear", ep.endYear))
                        .put("format", ep.format)
                        .also { t ->
                            ep.institutionId?.let { t.put("institutionId", it) }
                            // examId, session and format are always written; institutionId, unitId
                            // and shift only when set.
                            ep.unitId?.let { t.put("unitId", it) }
                            ep.shift?.let { t.put("shift", it) }
                        },
                )
                .put(
                    "held",
                    JSONArray(ep.held.map { h ->
                        JSONObject()
                            .put("paperId", h.paperId)
                            .put("canonicalQuestionIds", JSONArray(h.canonicalQuestionIds))
                            .put("numbersHeld", JSONArray(h.numbersHeld))
                    }),
                )
        }

        // -----------------------------------------------------------------
        // items and chapters
        // -----------------------------------------------------------------
        val itemsById = LinkedHashMap<String, JSONObject>().also { m ->
            p.items.values.forEach { i ->
                m[i.itemId] = JSONObject()
                    .put("itemId", i.itemId)
                    .put("kind", i.kind)
                    .put("lines", refs(i.lines))
                    .put("bookId", i.chapter.bookId)
                    .put("editionId", i.chapter.editionId)
                    .put("bookChapterId", i.chapter.bookChapterId)
                    .put("conceptKey", i.conceptKey)
                    .put("review", JSONObject().put("status", status(i.confirmed)))
            }
        }
        // The chapter set: chapters of stubs whose page has lines, plus every
        // item's chapter.
        val pinChapters = LinkedHashSet<String>()
        // Chapter keys are "book/edition/chapter"; a stub adds its chapter only when the line
        // store returns a page for it.
        p.stubs.values.forEach { s ->
            val lp = p.lines.page(s.pageId)
            // The set holds each chapter once, however many stubs or items share it.
            if (lp != null) pinChapters.add("${s.bookId}/${s.editionId}/${s.bookChapterId}")
        }
        p.items.values.forEach { i ->
            pinChapters.add("${i.chapter.bookId}/${i.chapter.editionId}/${i.chapter.bookChapterId}")
        }

        // examPapers stays null when the paper has none. The questions object is captured by
        // bankSource, so its bytes are produced on each invocation rather than here.
        return RawPaper(
            release = JSONObject()
                .put("releaseId", p.releaseId)
                .put("channel", p.channel)
                // Answer-key check results per chapter.
                .put("checks", JSONObject().put("answerKeys", JSONArray(p.answerKeys.map {
                    // One check entry is written per answer-key result in list order, with no
                    // merging of entries that share a chapter.
                    JSONObject().put("bookId", it.chapter.bookId).put("editionId", it.chapter.editionId)
                        .put("bookChapterId", it.chapter.bookChapterId).put("result", it.result)
                }))),
            topicMap = topics,
            bookDoc = books,
            vocab = JSONObject(p.vocab.json),
            bankSource = { questions.toString().toByteArray(Charsets.UTF_8) },
            examPapers = examPapers,
            items = itemsById,
            installedChapters = pinChapters,
            typed = true,
        )
    }
}
