/*
 * Builds a course from the shipped paper through CourseAdapters.fromPapers. The learn index is
 * parsed and pinned against the installed chapter part hashes, and paper, index and pins go in
 * together as one LoadedPaper. The checks cover titles, chapter numbers, topic and cell lookups,
 * and a read target that resolves to a book line.
 */
package com.ixdevia.student.spike.learn.course

import com.ixdevia.student.spike.learn.bookdata.ContentContract
import com.ixdevia.student.spike.learn.bookdata.ContentSet
import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.index.LearnIndexContract
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

class CourseFromContentTest {
    @Test
    fun courseIsBuiltFromTheLoadedPaper() {
        val paper = ContentSet.paper()
        val index = LearnIndexContract.parse(ContentSet.indexJson)
        // Pins compare each indexed chapter against the part hashes the release lists as
        // installed.
        val pins = LearnIndexContract.pins(index, paper, ContentContract.chapterPartShas(ContentSet.releaseJson))
        val course = CourseAdapters.fromPapers(listOf(LoadedPaper(paper, index, pins)), emptyList())

        assertEquals(ContentMode.BOOK, course.mode)
        val coursePaper = course.papers.single()
        assertEquals("পদার্থবিজ্ঞান প্রথম পত্র", coursePaper.paperTitle)
        assertEquals(listOf(1, 2), coursePaper.chapters.map { it.number })
        val topic = course.topic("phy1-c2-t2")!!
        assertEquals("phy1-c2", course.chapterOfTopic(topic.topicId)!!.chapterId)
        // Topic phy1-c2-t2 has one boss, and its cell for subtopic s1 and kind mcq, with an id of
        // the form subtopic~kind, holds 2 entries and is closable.
        assertEquals(1, topic.bossCount)
        val mcq = course.cell("phy1-c2-t2-s1~mcq")!!
        assertEquals(2, mcq.entries)
        assertEquals(CourseCellLabel.CLOSABLE, mcq.label)
        assertEquals(CourseRing.MCQ, mcq.ring)
        // The topic's read target opens on a line of the book.
        assertNotNull(paper.lines.line(LineRef.parse(topic.read!!.lineRef!!)!!))
    }
}
