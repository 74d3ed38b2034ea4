/*
 * Holds two composable lambdas. The first draws IconDot with BlIcons.Users and the second with
 * BlIcons.Clock, so callers can reuse them.
 */
package com.ixdevia.student.spike.app

import androidx.compose.runtime.Composable
import com.ixdevia.student.spike.ui.clean.book.IconDot
import com.ixdevia.student.spike.ui.icons.BlIcons

object `ComposableSingletons$AskSettingsKt` {
    internal val `lambda$1155911029`: @Composable () -> Unit = { IconDot(BlIcons.Users) }

    internal val `lambda$277448794`: @Composable () -> Unit = { IconDot(BlIcons.Clock) }
}
