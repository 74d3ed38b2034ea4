/*
 * Handles the reminder alarm broadcast: it reads the clock and the zone once, asks
 * ReminderScheduler.decide for the profile and whether to post, posts through ReminderNotifier if
 * so, then schedules the next alarm from that same instant.
 */
package com.ixdevia.student.spike.reminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.time.ZoneId

/**
 * The study alarm armed by [ReminderScheduler]: decides whether today's reminder is due, posts it,
 * then arms the next day's alarm.
 */
class ReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ReminderScheduler.ACTION) return
        val app = context.applicationContext
        ReminderWork.run(this) {
            val now = System.currentTimeMillis()
            val zone = ZoneId.systemDefault()
            val (profile, post) = ReminderScheduler.decide(app, now, zone)
            if (post) ReminderNotifier.post(app, profile)
            // Scheduling runs even when nothing was posted, so the chain of alarms goes on.
            ReminderScheduler.schedule(app, profile, now, zone)
        }
    }
}
