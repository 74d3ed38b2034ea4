/*
 * Builds the hint ladder for one entry from the book engine's world. Hints are sorted by step, cut
 * to the number shown and renumbered from 1. Each hint's kind picks its wording: subtopic hints
 * name the subtopic title, and item hints point at the item's book and printed page in Bengali
 * digits. Any other kind gets a fixed sentence.
 */
package com.ixdevia.student.spike.session

import com.ixdevia.student.spike.learn.book.BookEngine
import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.course.Course
import com.ixdevia.student.spike.learn.text.bnDigits

object BookHints {

    /**
     * The hint ladder for the entry under [freshKey], escalating by step.
     *
     * [shown] is how many rungs to reveal.
     */
    internal fun of(engine: BookEngine, course: Course, freshKey: String, shown: Int): List<BookHintUi> {
        val world = engine.world
        // An unknown key or an entry without hints gives an empty ladder; shown of 0 gives none,
        // and a negative shown makes take throw.
        val hints = world.entry(freshKey)?.entry?.hints.orEmpty().sortedBy { it.step }.take(shown)
        return hints.mapIndexed { index, hint ->
            val step = index + 1
            when (hint.kind) {
                "subtopic" -> {
                    // Falls back to the raw ref when no topic has that subtopic id.
                    val title = subtopicTitle(course, hint.ref) ?: hint.ref
                    BookHintUi(
                        step = step,
                        kind = hint.kind,
                        text = SessionCopy.hintSubtopic(title),
                    )
                }
                "item" -> {
                    // The first paper holding the ref wins; only the item's first line is used.
                    val item = world.papers.firstNotNullOfOrNull { it.paper.items[hint.ref] }
                    val lineId = item?.lines?.firstOrNull()?.value
                    // Resolve the line to its printed page label.
                    val place = if (item != null && lineId != null) {
                        SessionCopy.hintItemPlace(
                            world.bookTitle(item.chapter.bookId),
                            bnDigits(world.printedLabel(LineRef(lineId).pageId)),
                        )
                    } else null
                    BookHintUi(
                        step = step,
                        kind = hint.kind,
                        text = "বইয়ে যেখানে এটা শেখানো আছে, সেখানটা আরেকবার দেখে নাও",
                        place = place,
                        lineRef = lineId,
                        bookId = item?.chapter?.bookId,
                    )
                }
                else -> BookHintUi(step, hint.kind, "বইয়ের সমাধান কার্ডে দেখানো হলো")
            }
        }
    }

    /**
     * Scans topics in course order and returns the title of the first subtopic pair whose id
     * matches, or null.
     */
    fun subtopicTitle(course: Course, subtopicId: String): String? {
        for (topic in course.topicsInOrder) {
            topic.subtopics.firstOrNull { it.first == subtopicId }?.second?.let { return it }
        }
        return null
    }
}
