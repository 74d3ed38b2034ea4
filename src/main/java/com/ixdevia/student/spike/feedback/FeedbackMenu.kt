/*
 * Shows an icon button that drops down a two-item menu. Picking either item closes the menu and
 * passes context to FeedbackUi: the first item writes new feedback, the second lists what was
 * sent. The open flag lives in remember, so it survives recomposition but resets when the menu
 * leaves the composition.
 */
package com.ixdevia.student.spike.feedback

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import com.ixdevia.student.spike.ui.BlIconButton
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.theme.Bl

/**
 * The feedback button of a header: a menu that opens the feedback form or the feedback already
 * sent, both about [context]. [icon] and [description] draw and label the button.
 */
@Composable
fun FeedbackMenu(
    context: FeedbackContext,
    icon: ImageVector = BlIcons.message,
    description: String = "মতামত",
) {
    // The menu starts closed, and only the button opens it.
    var expanded by remember { mutableStateOf(false) }
    Box {
        // The test tags let UI tests find the button and each menu item.
        BlIconButton(icon, description, { expanded = true }, Modifier.testTag("feedback-menu"))
        // Tapping outside the menu calls onDismissRequest, which closes it without opening
        // anything.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Each item closes the menu before it hands the launch to FeedbackHost.
            DropdownMenuItem(
                text = { Text("মতামত দিন", color = Bl.colors.textMain) },
                onClick = {
                    expanded = false
                    FeedbackUi.open(context)
                },
                modifier = Modifier.testTag("feedback-menu-write"),
            )
            DropdownMenuItem(
                text = { Text("আমার মতামত", color = Bl.colors.textMain) },
                onClick = {
                    expanded = false
                    FeedbackUi.history(context)
                },
                modifier = Modifier.testTag("feedback-menu-history"),
            )
        }
    }
}
