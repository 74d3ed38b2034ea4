/*
 * Shows a switch for the daily reminder flag. On each change it first saves the new value through
 * settingsBodyEdit. Then, only when switching on, it asks for notification permission through the
 * caller's launcher. The launcher's owner handles the Boolean result, and the saved flag does not
 * depend on it.
 */
package com.ixdevia.student.spike.settings

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.ixdevia.student.spike.learn.store.LearningRepository
import com.ixdevia.student.spike.learn.store.Profile
import com.ixdevia.student.spike.reminder.NotificationAccess
import com.ixdevia.student.spike.ui.clean.book.CleanToggle

import kotlinx.coroutines.CoroutineScope

/** Daily reminder on/off — persists the setting and, when turned on without
 *  notification access, asks for the notification permission. */
private class ReminderToggle(
    private val profile: Profile,
    private val scope: CoroutineScope,
    private val context: Context,
    private val repo: LearningRepository,
    private val permission: ManagedActivityResultLauncher<String, Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The permission launcher is part of the remember keys because the callback uses it. A new
        // launcher therefore yields a fresh callback.
        CleanToggle(
            checked = profile.reminderEnabled,
            onCheckedChange = remember(scope, context, repo, permission) {
                { on: Boolean ->
                    settingsBodyEdit(scope, context, repo) { it.copy(reminderEnabled = on) }
                    // The save happens before this check, so a denied request still leaves
                    // reminderEnabled true. Turning the switch off never asks. The request is also
                    // skipped where no runtime permission applies or access is already granted.
                    if (on && NotificationAccess.runtimePermission &&
                        !NotificationAccess.granted(context)
                    ) {
                        // The launcher sends its Boolean result to the callback registered where
                        // it was created.
                        permission.launch("android.permission.POST_NOTIFICATIONS")
                    }
                }
            },
            label = "রোজ মনে করিয়ে দাও",
            testTag = "settings-reminder",
        )
    }
}
