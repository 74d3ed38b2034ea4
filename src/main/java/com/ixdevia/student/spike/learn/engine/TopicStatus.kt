package com.ixdevia.student.spike.learn.engine

/** Everything the Map and/or Mission screen renders about one topic. */
data class TopicStatus(
    val topicId: String,
    val cells: Map<String, CellStatus>,
    val bossPassed: Boolean,
    /** Whether the topic is currently sealed. */
    val sealed: Boolean,
    /** Whether the topic has ever been sealed. */
    val sealedOnce: Boolean,
    val scoutDone: Boolean,
    val readDone: Boolean,
    /** Null until known. */
    val covered: Boolean?,
    val next: MissionStep,
    val noLoop: Boolean = false,
    /**
     * Mock-exam standing; null when the host didn't provide it (callers must
     * treat null as "unknown", never as "not ready").
     */
    val boss: BossAvailability? = null,
)
