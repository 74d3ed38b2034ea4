/*
 * Holds fifteen fixed composable lambdas, each drawing one IconDot around a single icon from
 * either BlIcons or CleanIcons. Each value is created once, when the object is first accessed, and
 * then reused, so every reader gets the same lambda instance rather than a new one.
 */
package com.ixdevia.student.spike.settings

import androidx.compose.runtime.Composable
import com.ixdevia.student.spike.ui.clean.book.CleanIcons
import com.ixdevia.student.spike.ui.clean.book.IconDot
import com.ixdevia.student.spike.ui.icons.BlIcons

/**
 * Shared icon-dot composables used as leading icons by the settings entries.
 */
object `ComposableSingletons$SettingsEntryKt` {
    /**
     * Ten of these fields take their icon from BlIcons and five from CleanIcons, in mixed order,
     * so check which icon set a field uses before changing it.
     */
    internal val `lambda$-1019357472`: @Composable () -> Unit = { IconDot(BlIcons.zap) }

    internal val `lambda$-1346539607`: @Composable () -> Unit = { IconDot(BlIcons.download) }

    internal val `lambda$-1667584929`: @Composable () -> Unit = { IconDot(BlIcons.eye) }

    internal val `lambda$-1737046241`: @Composable () -> Unit = { IconDot(BlIcons.target) }

    internal val `lambda$-1925305752`: @Composable () -> Unit = { IconDot(BlIcons.bell) }

    internal val `lambda$-2054820176`: @Composable () -> Unit = { IconDot(BlIcons.send) }

    /**
     * This field draws fileDown from CleanIcons, while the download icon two fields above comes
     * from BlIcons.
     */
    internal val `lambda$-579513951`: @Composable () -> Unit = { IconDot(CleanIcons.fileDown) }

    internal val `lambda$1365168420`: @Composable () -> Unit = { IconDot(BlIcons.play) }

    internal val `lambda$163331708`: @Composable () -> Unit = { IconDot(BlIcons.calendarCheck) }

    internal val `lambda$1790895399`: @Composable () -> Unit = { IconDot(CleanIcons.type) }

    internal val `lambda$1979154910`: @Composable () -> Unit = { IconDot(BlIcons.languages) }

    internal val `lambda$2013395877`: @Composable () -> Unit = { IconDot(CleanIcons.info) }

    internal val `lambda$215764263`: @Composable () -> Unit = { IconDot(BlIcons.listChecks) }

    internal val `lambda$68713506`: @Composable () -> Unit = { IconDot(CleanIcons.rotate) }

    /**
     * All fifteen fields share the same no-argument composable type, so any of them fits wherever
     * that type is expected.
     */
    internal val `lambda$716940963`: @Composable () -> Unit = { IconDot(CleanIcons.trash) }
}
