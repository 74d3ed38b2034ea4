/*
 * Gives composables the learning repository together with its snapshot as Compose state. The
 * repository lookup is remembered per context, so it is not repeated on every recomposition.
 */
@file:JvmName("LearningAccessKt")

package com.ixdevia.student.spike.reminder

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.ixdevia.student.spike.learn.store.LearningGraph
import com.ixdevia.student.spike.learn.store.LearningRepository
import com.ixdevia.student.spike.learn.store.LearningSnapshot

@Composable
fun rememberLearning(): Pair<LearningRepository, State<LearningSnapshot?>> {
    val context = LocalContext.current
    val repository = remember(context) { LearningGraph.repository(context) }
    // Calling collectAsState without an initial value means snapshot is a StateFlow. Its current
    // value is the first state, and each emission triggers recomposition.
    return repository to repository.snapshot.collectAsState()
}
