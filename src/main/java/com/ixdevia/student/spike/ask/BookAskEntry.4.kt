package com.ixdevia.student.spike.ask

import androidx.compose.runtime.Composable

// Shows the answer report sheet for one turn of a thread; does nothing without a thread and turn index.
@Composable
fun AnswerReport(thread: AskThread?, turnI: Int?, onDone: (String?) -> Unit) {
    if (thread == null || turnI == null) return
    // An out-of-range index yields a null turn, so the sheet still shows as a non-FAQ report.
    val turn = thread.turns.getOrNull(turnI)
    // Picks which confirmation text onDone gets on submit; cancelling passes null instead.
    val isFaq = turn?.reply?.faq == true
    AnswerReportSheet(
        isFaq = isFaq,
        onSubmit = { category, note ->
            AskEvents.signal(thread, turnI, "report", category, note)
            onDone(if (isFaq)
                "ধন্যবাদ! শিক্ষক উত্তরটা আবার দেখবেন" else "ধন্যবাদ! আমরা উত্তরটা আবার দেখব")
        },
        onCancel = { onDone(null) },
    )
}
