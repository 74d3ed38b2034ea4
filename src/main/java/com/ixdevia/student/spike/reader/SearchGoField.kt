/*
 * Renders the search field's go button, which copies the typed query into the asked state and
 * hides the soft keyboard; the button is enabled only while the query is not blank.
 */
package com.ixdevia.student.spike.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.ixdevia.student.spike.ui.clean.SendButton

/** The search field's "go" button: asks the typed query and hides the keyboard. */
class SearchGoField(
    private val keyboard: SoftwareKeyboardController?,
    private val query: MutableState<String>,
    private val asked: MutableState<String>,
) {
    @Composable
    fun RowScope.Content() {
        // Reading query.value inside the lambda picks up the text at click time.
        val go: () -> Unit = remember(keyboard) {
            {
                asked.value = query.value
                keyboard?.hide()
            }
        }
        SendButton("খোঁজো", go, query.value.isNotBlank(), "reader-search-go")
    }
}
