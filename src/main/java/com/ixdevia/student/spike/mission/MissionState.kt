/*
 * Gives composables the process-wide learning repository and its current snapshot as Compose
 * State, which recomposes readers on each emission. The snapshot type is nullable.
 */
package com.ixdevia.student.spike.mission

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

import com.ixdevia.student.spike.learn.store.LearningGraph
import com.ixdevia.student.spike.learn.store.LearningRepository
import com.ixdevia.student.spike.learn.store.LearningSnapshot

/**
 * Mission screens share the process-wide repository from [LearningGraph].
 */
@Composable
fun rememberLearningRepository(): LearningRepository {
    val context = LocalContext.current
    // remember has no key, so the repository is looked up only on first composition. The
    // application context is used rather than the activity.
    return remember { LearningGraph.repository(context.applicationContext) }
}

@Composable
fun rememberSnapshot(repository: LearningRepository): State<LearningSnapshot?> =
    repository.snapshot.collectAsState()
