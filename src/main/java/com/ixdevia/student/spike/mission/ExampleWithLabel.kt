/*
 * Shows the example card for the key held in a BookExampleUi, then its label as map meta text
 * underneath.
 */
package com.ixdevia.student.spike.mission

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.learn.store.LearningRepository
import com.ixdevia.student.spike.learn.store.LearningSnapshot
import com.ixdevia.student.spike.ui.clean.MapMeta

@Composable
private fun BookExampleBody(repo: LearningRepository, snap: LearningSnapshot, shown: BookExampleUi) {
    // The card spans the full width and keeps at least 160 dp of height even when its content is
    // shorter.
    ExampleCard(repo, snap, shown.freshKey, Modifier.fillMaxWidth().heightIn(min = 160.dp))
    MapMeta(shown.label)
}
