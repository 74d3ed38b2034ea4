package com.ixdevia.student.spike.map

import com.ixdevia.student.spike.learn.course.Course

/**
 * The pure (Android-free) parts of the Map's organisation: the subject grouping, the review filter and the
 * land-on-the-resume-subject rule.
 */
internal object MapOrganization {

    /** The group key: the subject id, or the paper when the subject id is blank. */
    private fun key(subject: String, paper: String): String = if (subject.isBlank()) "paper:$paper" else subject

    /** The student's papers, grouped by subject into [MapSubject]s. */
    fun subjects(course: Course): List<MapSubject> =
        course.papers.groupBy { key(it.subjectId, it.paperId) }.map { (id, papers) ->
            MapSubject(
                id = id,
                title = papers.firstNotNullOfOrNull { it.subjectTitle.takeIf(String::isNotBlank) }
                    ?: papers.firstNotNullOfOrNull { it.paperTitle.takeIf(String::isNotBlank) }
                    ?: "\u09ac\u09bf\u09b7\u09df",
                paperIds = papers.map { it.paperId }.toSet(),
            )
        }

    /** [course] narrowed to the papers of [subject]. */
    fun scope(course: Course, subject: MapSubject): Course =
        course.copy(papers = course.papers.filter { it.paperId in subject.paperIds })

    /** Due topic refs that resolve to a cell of [course], without duplicates. */
    fun due(course: Course, ids: List<String>): List<String> =
        ids.filter { course.cell(it) != null }.distinct()

    /** The subject holding the paper whose topic pages contain the resume ref (the part before '#'); otherwise the first
     *  subject. */
    fun initial(
        subjects: List<MapSubject>,
        course: Course,
        pages: MapPages,
        resumeRef: String?,
    ): MapSubject? {
        // A ref such as "t1#p3" gives "t1", and a ref without '#' is used whole. A null ref leaves
        // resumed null.
        val pageId = resumeRef?.substringBefore('#')
        // The prefix is looked up among each edition's page ids, not among topic ids. The first
        // matching paper in course order wins.
        val resumed = pageId?.let { id ->
            course.papers.firstOrNull { paper ->
                paper.chapters.any { chapter -> chapter.topics.any { topic -> pages.of(topic.topicId).values.any { id in it } } }
            }
        }
        // With no resume match, this falls back to the first subject. With no subjects at all, it
        // returns null.
        return subjects.firstOrNull { subject -> resumed != null && resumed.paperId in subject.paperIds }
            ?: subjects.firstOrNull()
    }
}
