/*
 * Shows two footer buttons in a flow row, and both pause playback first. Back saves at once and
 * returns to the book at posSec, while ask only calls onAsk.
 */
package com.ixdevia.student.spike.resources

import com.ixdevia.student.spike.ui.icons.ResourceIcons
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.ixdevia.student.spike.ui.clean.CleanCta
import com.ixdevia.student.spike.ui.icons.BlIcons

/** Footer actions: back to the book at the current position, or ask about this video. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.VideoSheetFooterActions(
    ctl: VideoController,
    saveNow: State<(Boolean) -> Unit>,
    onBack: (Int) -> Unit,
    posSec: Int,
    onAsk: () -> Unit,
) {
    CleanCta(
        "\u09ac\u0987\u09df\u09c7 \u09ab\u09bf\u09b0\u09c7 \u09af\u09be\u0993",
        {
            ctl.pause()
            // saveNow is read when clicked, so the newest save lambda runs, called with true as on
            // dispose.
            saveNow.value(true)
            // posSec is the value from the last recomposition, not a fresh read from the
            // controller.
            onBack(posSec)
        },
        enabled = true,
        icon = BlIcons.bookOpen,
        testTag = "res-foot-back",
    )
    CleanCta(
        "\u098f\u099f\u09be \u09a8\u09bf\u09df\u09c7 \u09aa\u09cd\u09b0\u09b6\u09cd\u09a8 \u0995\u09b0\u09cb",
        {
            // Unlike back, no immediate save happens here.
            ctl.pause()
            onAsk()
        },
        enabled = true,
        icon = ResourceIcons.MessageCircle,
        testTag = "res-foot-ask",
    )
}
