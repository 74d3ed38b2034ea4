/*
 * Checks whether the app can post notifications and builds an intent that opens the app's
 * notification settings. The runtime permission is checked only on Android 13 and later; below
 * that, only the app-level enabled switch counts.
 */
package com.ixdevia.student.spike.reminder

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

object NotificationAccess {
    const val PERMISSION = "android.permission.POST_NOTIFICATIONS"

    val runtimePermission: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

    /**
     * Returns true on older releases, where no runtime permission exists to check.
     */
    fun granted(context: Context): Boolean =
        !runtimePermission ||
            ContextCompat.checkSelfPermission(context, PERMISSION) == PackageManager.PERMISSION_GRANTED

    /**
     * Also requires that the user has not turned notifications off for the app, which a granted
     * permission alone does not cover.
     */
    fun permitted(context: Context): Boolean =
        granted(context) && NotificationManagerCompat.from(context).areNotificationsEnabled()

    /**
     * The new-task flag allows the intent to be started from a non-activity context.
     */
    fun settingsIntent(context: Context): Intent =
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}
