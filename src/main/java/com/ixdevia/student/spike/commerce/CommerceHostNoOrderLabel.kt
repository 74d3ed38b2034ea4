/*
 * Renders one fixed label as Row content in textSub, the same muted color the back-arrow label
 * uses.
 */
package com.ixdevia.student.spike.commerce

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.ixdevia.student.spike.ui.theme.BlColors

internal class CommerceHostNoOrderLabel(private val c: BlColors) {
    @Composable
    fun RowScope.Content() {
        Text("\u098F\u0996\u09A8 \u09A8\u09DF", color = c.textSub)
    }
}
