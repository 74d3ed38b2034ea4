package com.ixdevia.student.spike.wellbeing

/**
 * The clock the wellbeing screens read. It defaults to the system clock and can be replaced.
 */
object WellbeingClock {
    /**
     * Helplines.status expects epoch milliseconds; assigning a fixed lambda pins the time.
     */
    var now: () -> Long = { System.currentTimeMillis() }
}
