/*
 * Renders one fixed label in the theme's emeraldInk color. As a RowScope extension, Content must
 * be called from inside a Row's content.
 */
package com.ixdevia.student.spike.commerce

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.ixdevia.student.spike.ui.theme.BlColors

internal class CommerceHostCheckPaymentLabel(private val c: BlColors) {
    @Composable
    fun RowScope.Content() {
        Text("\u09AA\u09C7\u09AE\u09C7\u09A8\u09CD\u099F\u09C7\u09B0 \u09A4\u09A5\u09CD\u09AF ঠিক করো", color = c.emeraldInk)
    }
}
