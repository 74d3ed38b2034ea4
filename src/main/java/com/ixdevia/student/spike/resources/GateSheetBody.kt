package com.ixdevia.student.spike.resources

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixdevia.student.spike.ui.clean.CleanCta
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.theme.Bl

/** Body of the gate sheet: says the video shows the solution, then offers two equal
 *  actions — try it yourself first, or show the answer. */
@Composable
internal fun ColumnScope.GateSheetBody(onClose: () -> Unit, onShow: () -> Unit) {
    Text("এই ভিডিওতে সমাধানটা দেখানো আছে। উত্তর খুললে ভিডিওটাও খুলবে।",
        color = Bl.colors.textMain, style = Bl.type.body)
    // Both actions get weight 1f so they split the row equally; top alignment keeps them level
    // when one label wraps.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // The filled style goes to the close action, not to showing the answer.
        CleanCta("থাক, আগে নিজে করি", onClose, Modifier.weight(1f),
            testTag = "res-gate-later")
        CleanCta("উত্তর দেখো", onShow, Modifier.weight(1f),
            icon = BlIcons.eye, testTag = "res-gate-show")
    }
}
