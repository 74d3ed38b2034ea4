/*
 * Wraps a tree of papers, chapters, topics and cells and answers id lookups through four lazily
 * built maps, each filled in tree order with putIfAbsent, so the first occurrence of an id wins.
 * The cell map reads topicsInOrder, which is the topic map's values, so building the cell index
 * also builds the topic index.
 */
package com.ixdevia.student.spike.learn.course

/**
 * 학습 경로 트리의 루트 컨테이너. ID→객체 인덱스를 lazy 빌드한다.
 * 같은 ID 가 여러 번 나오면 처음 나온 것이 남는다.
 */
data class Course(
    val mode: ContentMode,
    val papers: List<CoursePaper>,
) {
    private val topicsById: Map<String, CourseTopic> by lazy {
        LinkedHashMap<String, CourseTopic>().also { map ->
            for (paper in papers) for (chapter in paper.chapters) for (topic in chapter.topics) {
                map.putIfAbsent(topic.topicId, topic)
            }
        }
    }

    /**
     * Cells of a topic whose id repeats an earlier topic's id are never indexed, because only the
     * first topic per id is visited.
     */
    private val cellsById: Map<String, CourseCell> by lazy {
        LinkedHashMap<String, CourseCell>().also { map ->
            for (topic in topicsInOrder) for (cell in topic.cells) map.putIfAbsent(cell.cellId, cell)
        }
    }

    private val chaptersById: Map<String, CourseChapter> by lazy {
        LinkedHashMap<String, CourseChapter>().also { map ->
            for (paper in papers) for (chapter in paper.chapters) map.putIfAbsent(chapter.chapterId, chapter)
        }
    }

    private val chapterOfTopicId: Map<String, CourseChapter> by lazy {
        LinkedHashMap<String, CourseChapter>().also { map ->
            for (paper in papers) for (chapter in paper.chapters) for (topic in chapter.topics) {
                map.putIfAbsent(topic.topicId, chapter)
            }
        }
    }

    fun topic(id: String): CourseTopic? = topicsById[id]

    fun cell(id: String): CourseCell? = cellsById[id]

    fun chapter(id: String): CourseChapter? = chaptersById[id]

    /** 이 토픽을 담고 있는 챕터. */
    fun chapterOfTopic(topicId: String): CourseChapter? = chapterOfTopicId[topicId]

    /**
     * Copies the values into a new list on every access; order follows first appearance.
     */
    val topicsInOrder: List<CourseTopic>
        get() = topicsById.values.toList()

    companion object {
        val EMPTY = Course(ContentMode.NONE, emptyList())
    }
}
