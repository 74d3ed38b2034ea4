/*
 * Renders a row slot with a 16dp left-arrow icon, a 6dp gap and a fixed label in the theme's muted
 * textSub color.
 */
package com.ixdevia.student.spike.commerce

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.theme.BlColors

internal class CommerceHostBackToPaymentLabel(private val c: BlColors) {
    @Composable
    fun RowScope.Content() {
        // The null content description marks the arrow as decorative, so accessibility services
        // read only the label.
        Icon(BlIcons.arrowLeft, null, Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        // As a RowScope extension, Content can only run inside a Row's content lambda.
        Text("\u09AA\u09CD\u09AF\u09BE\u0995\u09C7\u09B0 \u09A4\u09A5\u09CD\u09AF\u09C7 ফিরে \u09AF\u09BE\u0987", color = c.textSub)
    }
}
