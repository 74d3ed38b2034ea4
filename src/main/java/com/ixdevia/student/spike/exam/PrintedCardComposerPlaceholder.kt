/*
 * Fills the composer slot under a printed CQ card with a fixed 24 dp full-width gap, keeping the
 * layout's spacing while drawing no input.
 */
package com.ixdevia.student.spike.exam

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The room left under a CQ attempt's card: the answer is written on paper, so nothing is typed here. */
@Composable
internal fun PrintedCardComposerPlaceholder() {
    Spacer(Modifier.fillMaxWidth().height(24.dp))
}
