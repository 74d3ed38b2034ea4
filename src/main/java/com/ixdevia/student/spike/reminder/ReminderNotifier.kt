/*
 * Builds and shows the single daily study reminder. post first requires
 * NotificationAccess.granted, then makes sure the channel exists. It then builds a tap intent that
 * opens AppActivity on the book screen. It notifies only if NotificationAccess.permitted also
 * holds. Because every post uses the same fixed id, a new reminder replaces the previous one
 * rather than stacking.
 */
package com.ixdevia.student.spike.reminder

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.ixdevia.student.spike.R
import com.ixdevia.student.spike.app.AppActivity
import com.ixdevia.student.spike.learn.store.Profile

object ReminderNotifier {

    /**
     * Also serves as the PendingIntent request code, so every post targets the same pending slot
     * and FLAG_UPDATE_CURRENT refreshes its extras.
     */
    const val NOTIFICATION_ID = 4201

    /** Idempotent — creates the channel only if it does not exist yet. */
    fun ensureChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // Safe to call before every post: a second call finds the channel and does nothing.
        if (manager.getNotificationChannel(ReminderCopy.CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            ReminderCopy.CHANNEL_ID,
            ReminderCopy.CHANNEL_NAME,
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply { description = ReminderCopy.CHANNEL_DESCRIPTION }
        manager.createNotificationChannel(channel)
    }

    /**
     * Posts the reminder unless notification access is not granted or not permitted.
     */
    fun post(context: Context, profile: Profile) {
        if (!NotificationAccess.granted(context)) return
        ensureChannel(context)

        // CLEAR_TOP with SINGLE_TOP brings an existing AppActivity forward instead of adding
        // another. NEW_TASK lets it start from a non-activity context such as a receiver.
        val tap = Intent(context, AppActivity::class.java)
            .putExtra(AppActivity.EXTRA_OPEN, AppActivity.OPEN_BOOK)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        val tapPending = PendingIntent.getActivity(
            context,
            NOTIFICATION_ID,
            tap,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val body = ReminderPolicy.body()
        val notification = NotificationCompat.Builder(context, ReminderCopy.CHANNEL_ID)
            .setSmallIcon(R.drawable.boial_notification_icon)
            .setContentTitle(ReminderPolicy.title())
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(tapPending)
            .setAutoCancel(true)
            .build()

        // Permission can be revoked after the check, so a SecurityException just drops this
        // reminder.
        try {
            if (NotificationAccess.permitted(context)) {
                NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
            }
        } catch (_: SecurityException) {
            // Revoked between check and notify — swallow; nothing to do.
        }
    }
}
