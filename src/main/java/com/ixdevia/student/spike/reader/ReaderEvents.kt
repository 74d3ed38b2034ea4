/*
 * Builds a read-done mission event for a topic from the learning clock, with an optional session
 * id.
 */
package com.ixdevia.student.spike.reader

import com.ixdevia.student.spike.learn.engine.LearningClock
import com.ixdevia.student.spike.learn.engine.MissionEvent
import com.ixdevia.student.spike.learn.engine.StudyTime
import java.util.UUID

// Mission events raised by the reader.
object ReaderEvents {
    // Student read a topic-linked page to its end.
    fun readDone(clock: LearningClock, topicId: String, sessionId: String?): MissionEvent {
        // One clock read and one zone feed both the instant and the day key, keeping the two
        // consistent.
        val now = clock.now()
        val zone = clock.zone()
        // A fresh random id on each call keeps repeated events for the same topic distinct.
        return MissionEvent(
            id = UUID.randomUUID().toString(),
            at = now,
            day = StudyTime.dayKey(now, zone),
            zone = zone.id,
            topicId = topicId,
            milestone = "read-done",
            sessionId = sessionId,
        )
    }
}
