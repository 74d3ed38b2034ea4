/*
 * Indexes the topic nodes by id and by parent once, at construction, then answers tree walks from
 * those indexes. descendants and subtopicsOf walk children depth-first, and resolve follows
 * replacedBy links from retired nodes to active ones.
 */
package com.ixdevia.student.spike.learn.bookdata

/** A paper's topic map (topic-map-1): chapters, topics and subtopics as one tree. */
class TopicMap(
    val mapId: String,
    val version: Int,
    val subjectId: String,
    val subjectName: String,
    val paperId: String,
    val paperName: String,
    val nodes: List<TopicNode>,
) {
    /**
     * If two nodes share a topicId, the last one wins.
     */
    private val byId: Map<String, TopicNode> = nodes.associateBy { it.topicId }
    /**
     * Roots sit under the null key; sortedBy is stable, so nodes with equal order keep their list
     * order.
     */
    private val byParent: Map<String?, List<TopicNode>> =
        nodes.groupBy { it.parentId }.mapValues { (_, list) -> list.sortedBy { it.order } }

    fun node(topicId: String): TopicNode? = byId[topicId]

    /** The nodes directly under [parent] in map order; a null parent gives the chapters (roots). */
    fun children(parent: String?): List<TopicNode> = byParent[parent].orEmpty()

    /** [topicId] and every node below it. */
    fun descendants(topicId: String): Set<String> {
        val out = LinkedHashSet<String>()
        fun walk(id: String) {
            // The set stops a parent cycle from looping.
            if (!out.add(id)) return
            children(id).forEach { walk(it.topicId) }
        }
        walk(topicId)
        return out
    }

    /** The subtopic nodes anywhere below [topicId], in tree order. */
    fun subtopicsOf(topicId: String): List<TopicNode> =
        descendants(topicId).mapNotNull { if (it == topicId) null else byId[it] }.filter { it.level == TopicLevel.SUBTOPIC }

    /** The active ids [topicId] stands for: itself when active, else its replacements, followed. Empty when unknown. */
    fun resolve(topicId: String): List<String> {
        val out = LinkedHashSet<String>()
        val seen = HashSet<String>()
        fun walk(id: String) {
            val n = byId[id] ?: return
            // The seen set ends replacement cycles. Example: A is retired into B and C, B is
            // active, and C is retired into B; resolve(A) gives [B].
            if (!seen.add(id)) return
            if (n.active) out.add(id) else n.replacedBy.forEach { walk(it) }
        }
        walk(topicId)
        return out.toList()
    }
}
