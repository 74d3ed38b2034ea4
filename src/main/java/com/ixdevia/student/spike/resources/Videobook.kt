/*
 * Decides which videobook, if any, to offer for a topic. It first confirms that some loaded paper
 * has the chapter pinned OK and holds a section of that chapter under the topic's subtree. Only
 * then does it take the first videobook view with a spot on the topic itself. Any line anchors on
 * that spot or resource must point at the same book, edition and book chapter.
 */
package com.ixdevia.student.spike.resources

import com.ixdevia.student.spike.learn.bookdata.ChapterKey
import com.ixdevia.student.spike.learn.bookdata.ChapterPinStatus
import com.ixdevia.student.spike.learn.bookdata.LoadedPaper

/** Videobooks are HTML simulations whose sim id carries the videobook prefix. */
fun isVideobook(resource: Res): Boolean =
    resource.kind == ResKind.SIMULATION
        && (resource.payload as? ResPayload.HtmlSim)?.simId?.startsWith("videobook-1-") == true

/** First videobook placed on the topic, provided a pinned chapter of some paper covers the topic. */
fun videobookForTopic(
    views: List<ResView>,
    topicId: String?,
    chapter: ChapterKey?,
    papers: List<LoadedPaper>,
): ResView? {
    // With no topic or no chapter there is nothing to match, so no videobook is offered.
    if (topicId == null || chapter == null) return null
    val covered =
        papers.any {
            // Descendants are taken per paper, and a section counts only if its subtopic falls
            // inside that paper's own subtree.
            it.paper.topicMap.descendants(topicId).let { ids ->
                it.pins[chapter] == ChapterPinStatus.OK &&
                    it.index.sections.any { s -> s.chapter == chapter && s.subtopicId in ids }
            }
        }
    if (!covered) return null
    // List order decides the winner. A qualifying spot sits on the topic rather than a subtopic
    // and is resolved. If it carries lines, it must also be a topic header in this chapter.
    return views.firstOrNull { view ->
        isVideobook(view.res) &&
            view.spots.any { spot ->
                spot.topicId == topicId && spot.anchor.subtopicId == null && spot.unresolved == null &&
                    (spot.anchor.lines == null ||
                        (spot.position == ResPosition.TOPIC_HEADER &&
                            videobookForTopicMatches(chapter, spot.anchor.lines)))
            } &&
            view.res.anchors.mapNotNull(ResAnchor::lines).let { anchored ->
                anchored.isEmpty() || anchored.any { videobookForTopicMatches(chapter, it) }
            }
    }
}

/**
 * All three ids must be equal, so the same chapter id in another edition does not match.
 */
private fun videobookForTopicMatches(ch: ChapterKey, line: LineAnchor): Boolean =
    line.bookId == ch.bookId && line.editionId == ch.editionId && line.bookChapterId == ch.bookChapterId
