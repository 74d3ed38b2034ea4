package com.ixdevia.student.spike.resources

/** A resource plus all of its resolved spots → derived membership per surface. */
data class ResView(val res: Res, val spots: List<ResSpot>) {
    /**
     * listedIn and topics are getters, recomputed on each read; listedIn is always a subset of
     * topics.
     */
    val id get() = res.id

    /**
     * Topics whose card lists this resource: a spot counts when it has no line range, when its
     * anchor is also placed at the topic, or when it sits at the topic's end.
     */
    val listedIn: Set<String>
        get() = spots.filter { !it.lines || it.anchor.alsoAtTopic || it.position == ResPosition.TOPIC_END }
            .map { it.topicId }.toSet()

    /** Every topic the item shows up in, anyhow placed. */
    val topics: Set<String> get() = spots.map { it.topicId }.toSet()

    /**
     * Keeps spot order; an unknown topic id gives an empty list.
     */
    fun spotsIn(topicId: String): List<ResSpot> = spots.filter { it.topicId == topicId }
}
