package com.ixdevia.student.spike.reader

import com.ixdevia.student.spike.learn.engine.AnswerShownEvent
import com.ixdevia.student.spike.learn.engine.EventIdsV2
import com.ixdevia.student.spike.learn.engine.LearningClock
import com.ixdevia.student.spike.learn.engine.PageEventV2
import com.ixdevia.student.spike.learn.engine.StudyTime
import java.util.UUID

/**
 * Builds the learning events the reader records.
 */
object BookReaderEvents {

    /**
     * Used both inside the shown-event id and as the surface field.
     */
    const val SURFACE = "reader"

    /**
     * Builds the [AnswerShownEvent] for one revealed answer. Returns null
     * when the answer group has no question key.
     *
     * The event id is fresh on every call, so showing the same answer again
     * records a new event.
     */
    fun shown(
        clock: LearningClock,
        g: AnswerGroup,
    ): AnswerShownEvent? {
        // Without a question key there is nothing to attribute, so no event is built.
        val key = g.q ?: return null
        // Time is read once so occurredAtMs and dayKey describe the same instant.
        val now = clock.now()
        val zone = clock.zone()
        // occurrenceId falls back to the question's canonical id when the group has none.
        return AnswerShownEvent(
            id = EventIdsV2.shown(SURFACE, UUID.randomUUID().toString()),
            at = now,
            day = StudyTime.dayKey(now, zone),
            zone = zone.id,
            q = key,
            parts = g.parts,
            occurrenceId = g.occurrenceId ?: key.canonicalQuestionId,
            surface = SURFACE,
            releaseId = g.releaseId,
        )
    }

    /**
     * Builds the [PageEventV2] for one page visit. The surface is the current
     * [ReaderView.code]; the revision is at least 1.
     */
    fun page(
        clock: LearningClock,
        page: ShelfPage,
        view: ReaderView,
        visit: PageVisit,
    ): PageEventV2 {
        val now = clock.now()
        val zone = clock.zone()
        // A missing revision becomes 1, and a revision of 0 or less is raised to 1.
        return PageEventV2(
            id = UUID.randomUUID().toString(),
            at = now,
            day = StudyTime.dayKey(now, zone),
            zone = zone.id,
            bookId = page.stub.bookId,
            editionId = page.stub.editionId,
            pageId = page.pageId,
            revision = (page.page?.revision ?: 1).coerceAtLeast(1),
            view = view.code,
            openedAt = visit.openedAt,
            dwellMs = visit.dwellMs,
            activeMs = visit.activeMs,
            releaseId = page.paper.paper.releaseId,
        )
    }
}
