/*
 * Re-schedules the study reminder when any broadcast in ACTIONS arrives. It reads the current
 * profile from the learning graph's profile store and passes it to ReminderScheduler, all inside a
 * ReminderWork block tied to this receiver.
 */
package com.ixdevia.student.spike.reminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.ixdevia.student.spike.learn.store.LearningGraph

/**
 * Re-arms the study reminder after reboot / timezone / date changes / app update.
 */
class ReminderBootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action returns at once, so nothing is read or scheduled.
        if (intent.action !in ACTIONS) return
        val app = context.applicationContext
        ReminderWork.run(this) {
            val profile = LearningGraph.profileStore(app).current()
            ReminderScheduler.schedule(app, profile)
        }
    }

    companion object {
        val ACTIONS = setOf(
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
        )
    }
}
