package com.ixdevia.student.spike.session

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.theme.Bl

/** Chevron icon at the end of a list row, tinted with the sub-text color. */
@Composable
fun RowScope.ChevronIconAlt() {
    // Same icon, size and tint as ChevronIcon, but kept separately, so a change to one does not
    // reach the other.
    Icon(
        imageVector = BlIcons.chevronRight,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = Bl.colors.textSub,
    )
}
