/*
 * Picks one of two fixed labels from the "state" field of the JSON object and renders it in
 * emeraldInk as Row content.
 */
package com.ixdevia.student.spike.commerce

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.ixdevia.student.spike.ui.theme.BlColors

import org.json.JSONObject

internal class CommerceHostPaymentStateLabel(private val o: JSONObject, private val c: BlColors) {
    @Composable
    fun RowScope.Content() {
        // Only the exact value "awaiting-review" selects the first label. Any other value,
        // including a missing key (optString returns a default instead of throwing), falls through
        // to the second label.
        Text(
            if (o.optString("state") == "awaiting-review") "\u099C\u09AE\u09BE \u09A6\u09C7\u0993\u09DF\u09BE \u09AA\u09C7\u09AE\u09C7\u09A8\u09CD\u099F \u09A6\u09C7\u0996\u09CB" else "\u09AA\u09C7\u09AE\u09C7\u09A8\u09CD\u099F\u09C7\u09B0 \u09A4\u09A5\u09CD\u09AF \u09A6\u09BE\u0993",
            color = c.emeraldInk
        )
    }
}
