package com.ixdevia.student.spike.wellbeing

import java.time.ZoneId

/**
 * A helpline as shown on a card, together with the zone its hours are stated in.
 */
data class HelplineCardUi(
    val helplineId: String,
    val name: String,
    val description: String,
    val phoneLine: String,
    val hoursLine: String,
    val dialUri: String,
    val openFromMinute: Int,
    val openUntilMinute: Int,
    val zone: ZoneId,
)
