package com.ixdevia.student.spike.mission

import com.ixdevia.student.spike.learn.engine.LearningEvent
import com.ixdevia.student.spike.learn.engine.MissionEvent
import com.ixdevia.student.spike.learn.engine.StudyTime
import java.time.ZoneId
import java.util.UUID

/** Builds [MissionEvent]s with a device-zone local day. */
object MissionEvents {
    /**
     * The zone is read on every call, so new events follow the device's current zone, not the zone
     * at startup.
     */
    fun zone(): ZoneId = ZoneId.systemDefault()

    /**
     * The day key uses the same device zone whose id readDone stores beside it.
     */
    fun day(now: Long): String = StudyTime.dayKey(now, zone())

    /** A "read-done" event for a topic. */
    fun readDone(now: Long, topicId: String): LearningEvent = MissionEvent(
        id(),
        now,
        day(now),
        zone().id,
        topicId,
        "read-done",
        null,
    )

    // A per-event unique id.
    private fun id(): String = UUID.randomUUID().toString()
}
