package com.ixdevia.student.spike.bank

import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.ui.BlIconButton
import com.ixdevia.student.spike.ui.clean.ExamCta
import com.ixdevia.student.spike.ui.icons.BlIcons

// ── Subtree composables ───────────────────────────────────────────

@Composable
private fun PracticeAction(onPractice: () -> Unit) {
    // Large font scale: collapse to the icon-only button with a label.
    val scale = LocalDensity.current.fontScale
    // Strictly greater, so a font scale of exactly 1.3 still shows the labelled button.
    if (scale > 1.3f) {
        // Same test tag and content description as the labelled button, so tests and screen
        // readers find one action in either layout.
        BlIconButton(
            icon = BlIcons.play,
            contentDescription = "ব্যাংকে অনুশীলন",
            onClick = onPractice,
            modifier = Modifier.testTag("bank-practice"),
        )
    } else {
        // The 44.dp minimum height keeps the touch target from shrinking below that.
        ExamCta(
            label = "অনুশীলন",
            onClick = onPractice,
            modifier = Modifier.heightIn(min = 44.dp),
            filled = true,
            enabled = true,
            leadingIcon = BlIcons.play,
            testTag = "bank-practice",
            contentDescription = "ব্যাংকে অনুশীলন",
        )
    }
}
