/*
 * Models the reader's tap events as a closed set of cases, each carrying only the line references,
 * group names or page, topic or resource ids it needs. Because the interface is sealed, a `when`
 * over BookTap can cover every case without an else branch.
 */
package com.ixdevia.student.spike.reader

import com.ixdevia.student.spike.learn.bookdata.LineRef

sealed interface BookTap {
    // a specific line was tapped
    data class Line(val ref: LineRef) : BookTap
    // a span between two lines was selected
    data class Select(val from: LineRef, val to: LineRef) : BookTap
    data class Reveal(val group: String) : BookTap
    data class RevealMany(val groups: List<String>) : BookTap
    /**
     * Has no fields, so every RevealAll equals every other, unlike RevealAllOn, which names a
     * page.
     */
    data object RevealAll : BookTap
    data class RevealAllOn(val pageId: String) : BookTap
    data class PageAt(val pageId: String) : BookTap
    data class Try(val cq: String) : BookTap
    data class At(val ref: LineRef) : BookTap
    data class TopicCheck(val topicId: String) : BookTap
    data class TopicBank(val topicId: String) : BookTap
    data class NextTopic(val topicId: String) : BookTap
    data class Resource(val id: String, val from: String) : BookTap
    data class ResourceTopic(val topicId: String) : BookTap
    /**
     * The ids list defaults to empty, so a pick can be built from its key alone.
     */
    data class ResourcePick(val key: String, val ids: List<String> = emptyList()) : BookTap
    data object More : BookTap
    // app-chrome action, identified by name
    data class Chrome(val action: String) : BookTap
}
