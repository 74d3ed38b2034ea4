/*
 * Picks the prompt shown over the feedback text: ideas and praise get fixed wording, and every
 * other kind gets a problem prompt chosen by where the sheet was opened.
 */
package com.ixdevia.student.spike.feedback

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ixdevia.student.spike.ui.theme.Bl

/** Per-kind input prompt; problem reports are worded by where the sheet was opened. */
@Composable
internal fun FeedbackSheetKindLabel(
    request: FeedbackLaunch,
    kind: MutableState<String>,
) {
    // Any kind other than "idea" or "praise", unknown strings included, is treated as a problem
    // report; for example, such a kind opened from source "read" shows the page-problem prompt,
    // and an unlisted source gets the generic one.
    Text(
        when (kind.value) {
            "idea" -> "কী যোগ বা বদল করলে ভালো হবে?"
            "praise" -> "কোন জিনিসটি ভালো লেগেছে?"
            else -> when (request.where.source) {
                "ask" -> "AI সহায়তায় কী সমস্যা হচ্ছে?"
                "read" -> "এই পাতায় কোথায় সমস্যা হচ্ছে?"
                "videobook" -> "যেমন: ভিডিওর শব্দ শোনা যাচ্ছে না…"
                else -> "কোথায় কী সমস্যা হচ্ছে, লিখে জানাও…"
            }
        },
        style = Bl.type.body,
    )
}
