/*
 * Renders a policy link and, under a condition, a text button to the download page. Both navigate
 * by writing a page key into the shared CommerceUi.page state.
 */
package com.ixdevia.student.spike.commerce

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.ixdevia.student.spike.ui.theme.BlColors

internal class CommerceHostPolicyButtons(private val policyFrom: MutableState<String>, private val c: BlColors) {
    @Composable
    fun Content() {
        // One click sets policyFrom, which the caller owns, to "wallet" and then switches the page
        // to "policy".
        PolicyLink({ policyFrom.value = "wallet"; CommerceUi.page.value = "policy" })
        // The download button appears only when CommerceGraph reports a current pack that is not
        // owned. With no pack, it stays hidden.
        if (CommerceGraph.hasPack() && !CommerceGraph.ownsCurrentPack()) {
            TextButton({ CommerceUi.page.value = "download" }) {
                Text("\u0986\u0997\u09C7 \u0995\u09C7\u09A8\u09BE \u09AD\u09BF\u09A1\u09BF\u0993\u09AC\u09C1\u0995 \u09A6\u09C7\u0996\u09CB", color = c.emeraldInk)
            }
        }
    }
}
