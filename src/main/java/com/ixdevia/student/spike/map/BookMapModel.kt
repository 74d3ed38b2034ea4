package com.ixdevia.student.spike.map

import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.course.Course
import com.ixdevia.student.spike.learn.course.CourseChapter
import com.ixdevia.student.spike.learn.course.CourseTopic
import com.ixdevia.student.spike.learn.engine.Derived
import com.ixdevia.student.spike.learn.engine.MissionStep
import com.ixdevia.student.spike.learn.engine.SessionRequest
import com.ixdevia.student.spike.learn.engine.TodayPlan
import com.ixdevia.student.spike.mission.BookBoards
import com.ixdevia.student.spike.mission.BookTopicRef
import com.ixdevia.student.spike.mission.MapReading
import com.ixdevia.student.spike.ui.board.BoardUi

/**
 * Assembly for the book-first map:
 *
 *  - [build] feeds each topic's [BookBoards.board] and per-topic reading%
 *    into the paper/chapter rows (the sealed count covers only non-noLoop topics);
 *  - [hero] picks the single primary action and the line ([MapCopy]) that says it;
 *  - [practiceTopic]/[quickCheck] pick the topic for a fresh practice session
 *    or a quick check;
 *  - [chapter]/[chapterNow] back the read-first chapter page.
 */
internal object BookMapModel {

    /** Whether a topic section can be opened for reading right now. */
    fun hasReading(topic: CourseTopic, papers: List<LoadedPaper>): Boolean {
        // A topic with its own read reference opens without looking at the loaded papers.
        if (topic.read != null) return true
        // The topic itself or any of its subtopics with a non-empty section.
        val paper = papers.firstOrNull { it.paper.topicMap.node(topic.topicId) != null } ?: return false
        // The topic's own id joins its subtopics, and only the first paper whose topic map holds
        // this topic is searched.
        val ids = paper.paper.topicMap.subtopicsOf(topic.topicId).map { it.topicId } + topic.topicId
        // A missing index entry counts as no reading; a section counts only when its second part
        // is non-empty.
        return ids.any { id ->
            paper.paper.topicIndex[id]?.sections?.any { it.second.isNotEmpty() } == true
        }
    }

    /** This topic's shown book %. */
    fun topicRead(ref: BookTopicRef, pages: MapPages, read: Set<String>): Int? =
        MapReading.shownPercent(pages.percent(ref.topicId, read), ref.status?.readDone == true)

    fun build(
        course: Course,
        derived: Derived?,
        papers: List<LoadedPaper>,
        read: Set<String> = emptySet(),
        pages: MapPages = MapPages(papers),
    ): MapUi {
        val refs = course.papers.flatMap { p -> p.chapters.flatMap { it.topics } }
            .map { BookBoards.ref(course, derived, papers, it) }
        // Every ref's topicId is a key here, so the getValue calls below cannot miss.
        val boards = refs.associate { it.topicId to BookBoards.board(it) }
        // Rows for chapters in papers not listed here get no reading percent and may show the
        // chapter check instead.
        val loaded = papers.map { it.paper.paperId }.toSet()
        val paperUis = course.papers.map { p ->
            val rows = p.chapters.sortedBy { it.order }.map { ch ->
                buildRow(refs, boards, pages, read, p.paperId in loaded, ch)
            }
            PaperUi(
                paperId = p.paperId,
                title = p.paperTitle.ifBlank { p.subjectTitle.ifBlank { "পত্র" } },
                chapters = rows,
            )
        }
        // noLoop topics sit out the sealed count.
        val eligible = refs.filter { !it.noLoop }
        // The closed and closable totals cover every topic, noLoop included. The sealed count and
        // its base leave noLoop topics out, and the last argument counts them. With 10 topics, 2
        // noLoop and 3 sealed, this gives 3, 8 and 2.
        return MapUi(
            paperUis,
            refs.sumOf { BookBoards.closed(boards.getValue(it.topicId)) },
            refs.sumOf { BookBoards.closable(boards.getValue(it.topicId)) },
            eligible.count { it.status?.sealedOnce == true },
            eligible.size,
            refs.size - eligible.size,
        )
    }

    private fun buildRow(
        refs: List<BookTopicRef>,
        boards: Map<String, BoardUi>,
        pages: MapPages,
        read: Set<String>,
        loaded: Boolean,
        ch: CourseChapter,
    ): ChapterRowUi {
        // Topics keep course order, not the chapter's own list order.
        val topics = refs.filter { r -> ch.topics.any { it.topicId == r.topicId } }
        // hasBook needs both the content flag and at least one topic. showChapterCheck and
        // chapterRead exclude each other through loaded.
        return ChapterRowUi(
            chapterKey = ch.chapterId,
            number = number(ch),
            title = ch.title,
            hasBoard = ch.hasContent && topics.isNotEmpty(),
            topics = topics.size,
            closed = topics.sumOf { BookBoards.closed(boards.getValue(it.topicId)) },
            total = topics.sumOf { BookBoards.closable(boards.getValue(it.topicId)) },
            sealedTopics = topics.count { it.status?.sealedOnce == true },
            notDownloaded = ch.hasContent && !loaded,
            read = if (loaded) MapReading.chapterPercent(topics.map { topicRead(it, pages, read) }) else null,
            loopTopics = topics.count { !it.noLoop },
        )
    }

    fun number(ch: CourseChapter): Int? = BookBoards.chapterNumber(ch)

    fun topicNumber(chapter: CourseChapter?, topic: CourseTopic): String =
        BookBoards.topicNumber(chapter, topic)

    /** A review over the plan's distinct review patterns; null when there are none. */
    fun reviewStart(plan: TodayPlan): SessionRequest.Review? =
        plan.review.map { it.patternId }.distinct()
            .takeIf { it.isNotEmpty() }?.let { SessionRequest.Review(it) }

    /**
     * Any WaitFresh instance matches by type, while WaitNextDay matches by equality.
     */
    private fun waiting(step: MissionStep?): Boolean =
        step is MissionStep.WaitFresh || step == MissionStep.WaitNextDay

    /**
     * Whether a topic is still practicable: loop-capable and, per its status,
     * neither noLoop nor sealed.
     */
    private fun practiceTopicOpen(derived: Derived?, topic: CourseTopic): Boolean {
        if (!topic.loop) return false
        val status = derived?.topics?.get(topic.topicId)
        // A topic with no status yet is open.
        if (status == null) return true
        if (status.noLoop || status.sealedOnce) return false
        return true
    }

    /**
     * The topic for a fresh practice session: the open topics, [currentTopicId]
     * first, then book order; the first of them that isn't waiting, otherwise
     * the first open. Open means loop-capable, not sealed, and not noLoop.
     */
    fun practiceTopic(course: Course, derived: Derived?, currentTopicId: String?): String? {
        // The current topic may appear twice. That is harmless because only firstOrNull reads the
        // list.
        val ordered = buildList {
            currentTopicId?.let { course.topic(it) }?.let { add(it) }
            addAll(course.topicsInOrder)
        }
        val open = ordered.filter { practiceTopicOpen(derived, it) }
        // A topic with no status or no next step counts as not waiting.
        return open.firstOrNull { derived?.topics?.get(it.topicId)?.next?.let(::waiting) != true }
            ?.topicId
            ?: open.firstOrNull()?.topicId
    }

    /** The one primary action + the state line it comes with. */
    fun hero(map: MapUi, course: Course, derived: Derived?, plan: TodayPlan): MapHeroUi {
        // With nothing closable the hero is inactive with zero counts and only offers reading.
        if (map.total <= 0)
            return MapHeroUi(
                false, 0, 0,
                "বই থেকে পড়া শুরু করো। অনুশীলনের অগ্রগতি আলাদা করে এখানে দেখাবে।",
                MapHeroAction.Read,
            )
        // Plan review (cells still in the course) first, else the journey's due cells.
        val due = MapOrganization.due(course, derived?.due ?: emptyList())
        // Plan review patterns whose cells are gone from the course are dropped before deduping.
        // If none remain, the due cells are used instead.
        val reviewStart = reviewStart(plan.copy(review = plan.review.filter { course.cell(it.patternId) != null }))
            ?: due.takeIf { it.isNotEmpty() }?.let { SessionRequest.Review(it) }
        val action = when {
            // Review outranks practice. Exam applies only when no topic is practicable and
            // map.topics is positive.
            reviewStart != null -> MapHeroAction.Review(reviewStart)
            else -> practiceTopic(course, derived, plan.currentTopicId)?.let { topicId ->
                val next = derived?.topics?.get(topicId)?.next
                // The flags are, in order: next step is Read, next step is Boss, next step is
                // waiting.
                MapHeroAction.Practice(
                    topicId,
                    next is MissionStep.Read,
                    next == MissionStep.Boss,
                    waiting(next),
                )
            } ?: if (map.topics > 0) MapHeroAction.Exam else MapHeroAction.Read
        }
        // The line uses the due-cell count even when the action came from the plan's review.
        return MapHeroUi(
            true,
            map.closed,
            map.total,
            MapCopy.heroLine(map.sealedTopics, due.size),
            action,
        )
    }

    /** Read-first chapter view: its topics and their read percents. */
    fun chapter(
        course: Course,
        derived: Derived?,
        papers: List<LoadedPaper>,
        chapterId: String,
        read: Set<String> = emptySet(),
        pages: MapPages = MapPages(papers),
    ): BookChapterUi? {
        // An unknown chapter gives no view. A chapter found in no paper gets an empty paper label.
        val ch = course.chapter(chapterId) ?: return null
        val paper = course.papers.firstOrNull { p -> p.chapters.any { it.chapterId == chapterId } }
        val topics = BookBoards.topicsOf(course, derived, papers, chapterId)
        // Percents may be null and are passed on as such.
        val readPercents = topics.associate { it.topicId to topicRead(it, pages, read) }
        return BookChapterUi(
            chapterId = ch.chapterId,
            title = ch.title,
            paperTitle = paper?.paperTitle?.takeIf { it.isNotBlank() } ?: paper?.subjectTitle ?: "",
            topics = topics,
            topicRead = readPercents,
            read = MapReading.chapterPercent(readPercents.values.toList()),
        )
    }

    /**
     * The one topic to practise now: the caller's current topic if here, else the
     * first practicable unsealed topic, else the first not fully read, else the first.
     */
    fun chapterNow(ui: BookChapterUi, currentTopicId: String?): BookTopicRef? =
        ui.topics.firstOrNull { it.topicId == currentTopicId }
            ?: ui.topics.firstOrNull { !it.noLoop && it.status?.sealedOnce != true }
            ?: ui.topics.firstOrNull { (ui.topicRead[it.topicId] ?: 0) < 100 }
            ?: ui.topics.firstOrNull()

    /** A quick-check request on the topic's prepared anchors, or null when it has none. */
    fun quickCheck(papers: List<LoadedPaper>, topic: CourseTopic): SessionRequest.QuickCheck? {
        val (id, label) = MapReading.quickCheckAnchors(
            papers,
            topic.topicId,
            topic.read?.bookId,
        ) ?: return null
        // The request carries no value in its last slot.
        return SessionRequest.QuickCheck(id, label, topic.topicId, null)
    }
}
