/*
 * Assembles a Course from index-backed papers and bare chapter stubs. fromPapers maps each
 * LoadedPaper through paper, which walks the topic map's root nodes as chapters and their
 * TOPIC-level children as topics. For each topic it reads the index board for that topic to get
 * cells, rings, bosses and a read target. Stubs whose paperId has no loaded paper are grouped into
 * extra papers that carry chapters but no topics. The course mode depends only on whether any
 * paper was loaded.
 */
package com.ixdevia.student.spike.learn.course

import com.ixdevia.student.spike.learn.bookdata.ChapterPinStatus
import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.bookdata.TopicLevel
import com.ixdevia.student.spike.learn.index.Grading
import com.ixdevia.student.spike.learn.index.PoolRole

object CourseAdapters {

    fun fromPapers(papers: List<LoadedPaper>, stubs: List<ChapterStub>): Course {
        // Course.EMPTY is returned only when both inputs are empty; stubs alone still produce a
        // Course, with mode NONE.
        if (papers.isEmpty() && stubs.isEmpty()) return Course.EMPTY

        val coursePapers = papers.map { paper(it) }.toMutableList()
        // Stubs for a paper that was loaded are dropped entirely, even if they list chapters the
        // topic map lacks.
        val covered     = papers.map { it.paper.paperId }.toSet()

        // groupBy keeps the order in which each paperId first appears, so stub papers follow the
        // loaded papers in that order. Within a group, chapter number is the 1-based position
        // after sorting by order: orders 5, 2, 9 get numbers 2, 1, 3.
        stubs.filter { it.paperId !in covered }
            .groupBy { it.paperId }
            .forEach { (paperId, group) ->
                val chapters = group.sortedBy { it.order }.mapIndexed { idx, s ->
                    CourseChapter(s.topicId, s.order, idx + 1, s.title, s.hasContent, emptyList())
                }
                // Takes the first stub that has a paper or subject name and uses its subjectId as
                // well. If no stub has a name, all three fields become empty strings.
                val anyStub = group.firstOrNull { it.paperName.isNotEmpty() || it.subjectName.isNotEmpty() }
                coursePapers += CoursePaper(
                    paperId = paperId,
                    subjectId = anyStub?.subjectId ?: "",
                    subjectTitle = anyStub?.subjectName ?: "",
                    paperTitle = anyStub?.paperName ?: "",
                    chapters = chapters,
                    releaseId = null,
                    indexId = null,
                )
            }

        // BOOK when at least one paper was loaded, so stub papers can sit inside a BOOK course.
        return Course(
            mode = if (papers.isNotEmpty()) ContentMode.BOOK else ContentMode.NONE,
            papers = coursePapers,
        )
    }

    private fun paper(lp: LoadedPaper): CoursePaper {
        val tm  = lp.paper.topicMap
        val idx = lp.index

        // Subtopic ids that have an index section; used for the chapter hasContent check.
        val navigableSectionIds = idx.sections.map { it.subtopicId }.toSet()

        // Chapter number comes from the position in the topic map's root order, not from
        // chapter.order. Children of a chapter whose level is not TOPIC are skipped.
        val chapters = tm.children(null).mapIndexed { cIdx, chapter ->
            val topics = tm.children(chapter.topicId)
                .filter { it.level == TopicLevel.TOPIC }
                .map    { topicNode ->

                    val subtopics = tm.subtopicsOf(topicNode.topicId)

                    // A topic without a board gets no cells, rings or read target, bossCount 0 and
                    // loop false.
                    val board = idx.board(topicNode.topicId)

                    // Build cells ───────────────────────────────────────────────
                    val cells = board?.cells.orEmpty().map { cell ->
                        val qs = cell.pool.filter { it.role == PoolRole.QUESTION && !it.heldOut }
                        // entries counts distinct keys among questions that are not held out, so
                        // questions with keys a, a, b give 2. examples counts every EXAMPLE entry,
                        // held out or not. The title falls back to the raw subtopic id when the
                        // topic map has no node for it.
                        CourseCell(
                            cellId          = cell.cellId,
                            topicId         = topicNode.topicId,
                            subtopicId      = cell.subtopicId,
                            title           = tm.node(cell.subtopicId)?.titleBn ?: cell.subtopicId,
                            ring            = CourseRing.of(cell.ring),
                            wedge           = cell.wedge,
                            label           = CourseCellLabel.of(cell.label),
                            entries         = qs.map { it.distinctKey }.distinct().size,
                            examples        = cell.pool.count { it.role == PoolRole.EXAMPLE },
                            selfGraded      = cell.pool.any { it.grading == Grading.SELF },
                            unreviewed      = cell.pool.any { it.unreviewed },
                        )
                    }

                    // ── "Not yet practiced" count ────────────────────────────
                    // A subtopic counts when every one of its cells has
                    // CourseCellLabel.NONE (or it has no cells at all).
                    val notPracticedCount = subtopics.count { sub ->
                        cells.filter { it.subtopicId == sub.topicId }
                             .all { it.label == CourseCellLabel.NONE }
                    }

                    // "The next page" ────────────────────────────────────────────
                    // Taken from the topic board's read[] targets, skipping targets
                    // whose book edition has a pin status other than OK, preferring
                    // "nctb" books, then lower rank, then book id.
                    val readTarget: CourseRead? = board?.read.orEmpty()
                        .filter { rt ->
                            lp.pins.none { (k, v) ->
                                k.bookId    == rt.bookId &&
                                k.editionId == rt.editionId &&
                                v          != ChapterPinStatus.OK
                            }
                        }
                        .sortedWith(
                            compareBy(
                                { if (lp.paper.books[it.bookId]?.role == "nctb") 0 else 1 },
                                { lp.paper.books[it.bookId]?.rank ?: Int.MAX_VALUE },
                                { it.bookId },
                            )
                        )
                        .firstOrNull()
                        ?.let { CourseRead(
                            chapter.topicId,
                            it.firstLineRef.value,
                            it.bookId,
                            it.editionId,
                            it.firstLineRef.value,
                            null,
                        ) }

                    // bossCount counts only reserved bosses. read stays null when every read
                    // target is excluded by a non-OK pin for its book and edition. Among the
                    // remaining targets, books missing from the paper's book map sort after the
                    // "nctb" ones, with rank Int.MAX_VALUE. The chosen target's firstLineRef value
                    // is passed for two of the CourseRead arguments.
                    CourseTopic(
                        topicId          = topicNode.topicId,
                        chapterId        = chapter.topicId,
                        order            = topicNode.order,
                        title            = topicNode.titleBn,
                        loop             = board?.loop == true,
                        rings            = board?.rings.orEmpty().map { CourseRing.of(it) },
                        cells            = cells,
                        bossCount        = board?.bosses?.count { it.reserved } ?: 0,
                        subtopics        = subtopics.map { it.topicId to it.titleBn },
                        noQuestionSubtopics = notPracticedCount,
                        read             = readTarget,
                    )
                }

            // ── Chapter hasContent ────────────────────────────────────────
            // True if at least one topic has a read target, has a cell with a
            // label other than NONE, or has a subtopic with an index section.
            val chHasContent = topics.any { t ->
                t.read != null ||
                t.cells.any { it.label != CourseCellLabel.NONE } ||
                t.subtopics.any { it.first in navigableSectionIds }
            }

            // hasContent is computed from the built topics. A chapter whose topics have no read
            // target, no labelled cell and no indexed subtopic is false even if its topics have
            // cells.
            CourseChapter(
                chapterId  = chapter.topicId,
                order      = chapter.order,
                number     = cIdx + 1,
                title      = chapter.titleBn,
                hasContent = chHasContent,
                topics     = topics,
            )
        }

        // releaseId and indexId are set only for loaded papers; papers built from stubs get null
        // for both.
        return CoursePaper(
            paperId     = lp.paper.paperId,
            subjectId   = tm.subjectId,
            subjectTitle = tm.subjectName,
            paperTitle  = tm.paperName,
            chapters    = chapters,
            releaseId   = lp.paper.releaseId,
            indexId     = idx.indexId,
        )
    }
}
