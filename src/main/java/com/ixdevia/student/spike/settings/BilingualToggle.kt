/*
 * Shows a switch for the profile's bilingual flag and saves each flip through settingsBodyEdit.
 * The switch reads profile.bilingual, so it shows a new value once a changed profile is passed in.
 */
package com.ixdevia.student.spike.settings

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.ixdevia.student.spike.learn.store.LearningRepository
import com.ixdevia.student.spike.learn.store.Profile
import com.ixdevia.student.spike.ui.clean.book.CleanToggle

import kotlinx.coroutines.CoroutineScope

/** Settings switch for bilingual terminology. */
private class BilingualToggle(
    private val profile: Profile,
    private val scope: CoroutineScope,
    private val context: Context,
    private val repo: LearningRepository,
) {
    @Composable
    operator fun invoke() {
        // The callback is remembered on scope, context and repo, so recompositions reuse it. The
        // edit copies what settingsBodyEdit hands it and changes only bilingual.
        CleanToggle(
            checked = profile.bilingual,
            onCheckedChange = remember(scope, context, repo) {
                { b: Boolean ->
                    settingsBodyEdit(scope, context, repo) { it.copy(bilingual = b) }
                }
            },
            label = "পরিভাষা বাংলা + ইংরেজি",
            testTag = "settings-bilingual",
        )
    }
}
