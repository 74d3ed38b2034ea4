package com.ixdevia.student.spike.resources

import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.bookdata.TopicLevel

/** Maps a TOC chapter to the cards it should show, across papers. */
object ChapterTopics {
  /**
   * The papers' topic-map topic ids for one TOC [chapterKey], plus the paper
   * they belong to. Two paths:
   *  - [chapterKey] is a chapter node in a paper's topic map, so its TOPIC
   *    children are returned; or
   *  - [chapterKey] is not such a node, so the [courseTopics] present in the
   *    paper's topic map are returned.
   * Absent on both paths → `null`.
   */
  fun of(
    papers: List<LoadedPaper>,
    chapterKey: String,
    courseTopics: List<String> = emptyList(),
  ): Pair<String, List<String>>? {
    // First match in paper order wins, so an earlier paper's course topics beat a later paper's
    // chapter.
    for (p in papers) {
      val tm = p.paper.topicMap
      val chapter = tm.node(chapterKey)
      if (chapter != null && chapter.level == TopicLevel.CHAPTER) {
        // Only direct TOPIC children count; a chapter with none returns an empty list, not null.
        val topicIds = tm.children(chapter.topicId).filter { it.level == TopicLevel.TOPIC }.map { it.topicId }
        return p.paper.paperId to topicIds
      }
      // Keeps the given order, dropping ids absent from this map.
      if (courseTopics.isNotEmpty() && courseTopics.any { tm.node(it) != null }) {
        return p.paper.paperId to courseTopics.filter { tm.node(it) != null }
      }
    }
    return null
  }

  /** The paper that owns [topicId]. */
  fun paperOf(papers: List<LoadedPaper>, topicId: String): String? =
    papers.firstOrNull { it.paper.topicMap.node(topicId) != null }?.paper?.paperId
}
