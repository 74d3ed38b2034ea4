package com.ixdevia.student.spike.bank

import androidx.compose.runtime.Composable
import com.ixdevia.student.spike.app.Navigator

/** Entry point that opens the question bank screen for the given query. */
@Composable
fun QuestionBankEntry(nav: Navigator, query: String?) {
    // Passes the query through unchanged, so null reaches the screen as null.
    QuestionBankScreen(nav, query)
}
