/*
 * Exposes the heatOn flag as a row toggle, passing the caller's onSwitch straight through as the
 * change handler with a fixed label and test tag.
 */
package com.ixdevia.student.spike.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.ixdevia.student.spike.ui.clean.book.CleanToggle

@Composable
internal fun RowScope.MoreHeatSwitch(heatOn: Boolean, onSwitch: (Boolean) -> Unit) {
    CleanToggle(
        checked = heatOn,
        onCheckedChange = onSwitch,
        label = "অন্যরা কোথায় প্রশ্ন করেছে",
        testTag = "more-heat-switch",
    )
}
