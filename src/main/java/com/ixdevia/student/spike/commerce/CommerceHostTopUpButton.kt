/*
 * Renders a text button that switches CommerceUi.page to "topup". Its label is a fixed prefix plus
 * the price of the "topup" entry in p.
 */
package com.ixdevia.student.spike.commerce

import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixdevia.student.spike.ui.theme.BlColors

import org.json.JSONObject

internal class CommerceHostTopUpButton(private val p: JSONObject, private val c: BlColors) {
    @Composable
    fun Content() {
        // heightIn(min = 44.dp) keeps the tap target at least 44dp tall, even when the text is
        // shorter.
        TextButton(
            { CommerceUi.page.value = "topup" },
            Modifier.heightIn(min = 44.dp)
        ) {
            // getJSONObject throws if p has no "topup" object, so p must carry one before this
            // composes.
            Text("AI \u09B0\u09BF\u099A\u09BE\u09B0\u09CD\u099C \u00b7 ${price(p.getJSONObject("topup"))}", color = c.emeraldInk)
        }
    }
}
