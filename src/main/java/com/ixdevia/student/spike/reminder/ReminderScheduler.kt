package com.ixdevia.student.spike.reminder

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.ixdevia.student.spike.learn.book.BookEngine
import com.ixdevia.student.spike.learn.bookdata.MapResolver
import com.ixdevia.student.spike.learn.config.ConfigDefaults
import com.ixdevia.student.spike.learn.store.EventLog
import com.ixdevia.student.spike.learn.store.LearningGraph
import com.ixdevia.student.spike.learn.store.Profile
import java.io.File
import java.time.ZoneId

/**
 * Schedules all reminders: ONE inexact window alarm for whatever
 * [ReminderPolicy.nextTrigger] says is next. Inexact by design: a ~15-min
 * window needs no exact-alarm permission.
 */
object ReminderScheduler {

    /**
     * A fixed request code with a fixed action gives the same PendingIntent every time, so each
     * schedule replaces the previous alarm and cancel matches it.
     */
    private const val REQUEST_CODE = 4201
    internal const val ACTION = "com.ixdevia.student.spike.reminder.STUDY"

    /**
     * Recompute the next delivery from the profile and arm the single
     * alarm. Null trigger → nothing armed (and any stale one is
     * cancelled).
     */
    fun schedule(
        context: Context,
        profile: Profile,
        now: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): Long? {
        val app = context.applicationContext
        // Without an AlarmManager nothing is armed or cancelled, and the caller gets null.
        val am = app.getSystemService(AlarmManager::class.java) ?: return null
        val trigger = ReminderPolicy.nextTrigger(profile, now, zone)
        // Built before the null check because cancel only matches an identically built
        // PendingIntent.
        val pi = pendingIntent(app)
        if (trigger == null) {
            am.cancel(pi)
            return null
        }
        // Inexact window: never insists on the exact minute and
        // needs no special-access permission at all.
        am.setWindow(AlarmManager.RTC_WAKEUP, trigger, ReminderPolicy.WINDOW_MS, pi)
        // The returned time is the window start; delivery can come up to WINDOW_MS (15 min)
        // later.
        return trigger
    }

    /** Disarm the pending reminder. Idempotent. */
    fun cancel(context: Context) {
        val app = context.applicationContext
        app.getSystemService(AlarmManager::class.java)?.cancel(pendingIntent(app))
    }

    /**
     * FLAG_UPDATE_CURRENT reuses the single PendingIntent; an explicit mutability flag is required
     * when targeting Android 12 or later.
     */
    private fun pendingIntent(app: Context): PendingIntent = PendingIntent.getBroadcast(
        app,
        REQUEST_CODE,
        Intent(app, ReminderReceiver::class.java).setAction(ACTION),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /**
     * The post-or-not decision, all I/O in one place: the profile store
     * (opt-in, time) + the event log → derived state → [ReminderPolicy]
     * together with the current notification permission. A failing event
     * log read degrades to an empty event list.
     */
    internal suspend fun decide(
        context: Context,
        now: Long,
        zone: ZoneId,
    ): Pair<Profile, Boolean> {
        val store = LearningGraph.profileStore(context)
        val profile = store.current()
        // When reminders are off, the event log is never read.
        if (!profile.reminderEnabled) return profile to false
        val events = runCatching { EventLog(File(context.filesDir, "learning")).all() }
            .getOrDefault(emptyList())
        // The reminder needs only config-level targets, not a real corpus,
        // so the engine is built with no books and no minute links.
        val engine = BookEngine(
            papers = emptyList(),
            config = ConfigDefaults.INTERIM,
            maps = MapResolver.IDENTITY,
            stubs = emptyList(),
        )
        val d = engine.derive(events, profile, now, zone)
        // Permission is read at decision time, so revoking it suppresses the post even with an
        // alarm already armed.
        val shouldPost = ReminderPolicy.shouldPost(
            profile, d, now, zone, NotificationAccess.permitted(context),
        )
        return profile to shouldPost
    }
}
