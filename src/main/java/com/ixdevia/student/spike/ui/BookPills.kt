package com.ixdevia.student.spike.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.ixdevia.student.spike.ui.theme.Bl

/** "যাচাই বাকি" — marks an item whose check is still pending. */
@Composable
fun PendingCheckPill(modifier: Modifier = Modifier) =
    MetaStrip(
        "যাচাই বাকি",
        Bl.colors.amber,
        modifier.testTag("pending-check-pill"),
    )
