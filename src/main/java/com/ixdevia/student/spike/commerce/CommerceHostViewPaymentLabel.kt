/*
 * Renders one fixed label as Row content in emeraldInk, the same accent color the check-payment
 * and payment-state labels use.
 */
package com.ixdevia.student.spike.commerce

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.ixdevia.student.spike.ui.theme.BlColors

internal class CommerceHostViewPaymentLabel(private val c: BlColors) {
    @Composable
    fun RowScope.Content() {
        Text("\u09AA\u09C7\u09AE\u09C7\u09A8\u09CD\u099F\u09C7\u09B0 \u0985\u09AC\u09B8\u09CD\u09A5\u09BE \u09A6\u09C7\u0996\u09CB", color = c.emeraldInk)
    }
}
