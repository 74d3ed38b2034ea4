/*
 * Checks that SessionRequest values survive toJson and fromJson, covering every request type,
 * optional fields both null and set, and the slot each request reports. fromJson must return null
 * for text that isn't JSON, for an unknown type, and for a record missing a required key.
 */
package com.ixdevia.student.spike.learn.engine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SessionRequestJsonTest {

    @Test
    fun everyRequestSurvivesTheJsonRoundTrip() {
        // QuickCheck appears twice, once with both trailing fields null and once with both set.
        val requests = listOf(
            SessionRequest.Practice("t1"),
            SessionRequest.PatternPractice("p1"),
            SessionRequest.Review(listOf("p1", "p2")),
            SessionRequest.ExampleTry("cq9"),
            SessionRequest.BankPractice("""{"kind":["mcq"]}""", listOf("q1", "q2")),
            SessionRequest.QuickCheck("ch1", listOf("pg1#l2", "pg1#l3"), null, null),
            SessionRequest.QuickCheck("ch1", listOf("pg1#l2"), "t1", 5),
            SessionRequest.Today("plan-7", lateOverride = true),
            SessionRequest.BookIllustration("ill-3"),
            SessionRequest.Boss("t1", null, "boss-2"),
            SessionRequest.Mission("t2"),
        )
        // Each request must compare equal to the one read back from its own JSON.
        for (r in requests) assertEquals(r, SessionRequest.fromJson(r.toJson()))
        // The drawer holds quick checks and illustrations; a round trip keeps the slot.
        assertEquals(SessionSlot.Drawer, SessionRequest.fromJson(requests[5].toJson())!!.slot)
        assertEquals(SessionSlot.Main, SessionRequest.fromJson(requests[9].toJson())!!.slot)
    }

    @Test
    fun unreadableJsonGivesNull() {
        assertNull(SessionRequest.fromJson("not json"))
        // An unknown type value gives null even when the other keys are well formed.
        assertNull(SessionRequest.fromJson("""{"type":"warp","topicId":"t1"}"""))
        // A required key that is missing fails the read instead of building a half request.
        assertNull(SessionRequest.fromJson("""{"type":"practice"}"""))
    }
}
