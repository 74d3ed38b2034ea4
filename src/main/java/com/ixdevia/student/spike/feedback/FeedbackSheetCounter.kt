package com.ixdevia.student.spike.feedback

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ixdevia.student.spike.learn.text.bnDigits

/** Live character counter, or a hint while non-blank text is shorter than the minimum. */
@Composable
internal fun FeedbackSheetCounter(text: MutableState<String>) {
    // Empty or blank text shows the counter, not the hint. The minimum of 5 counts trimmed
    // characters, but the counter shows the raw length.
    Text(
        if (text.value.isBlank() || text.value.trim().length >= 5) {
            bnDigits("${text.value.length}/1000")
        } else {
            "আর একটু লিখো · অন্তত ৫টি অক্ষর"
        },
    )
}
