package com.ixdevia.student.spike.book

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect

/**
 * Loads the reading shortcuts for the given shelf. The list is reloaded on every
 * ON_RESUME and whenever [key] or [visibleBookIds] change.
 */
@Composable
fun rememberReadingShortcuts(
    key: Any? = null,
    visibleBookIds: Set<String>? = null,
): ReadingShortcutsData {
    val ctx = LocalContext.current
    // Keyed on visibleBookIds so a shelf change starts from empty data instead of showing the
    // previous shelf's shortcuts until the new load finishes.
    val state = remember(visibleBookIds) { mutableStateOf(ReadingShortcutsData()) }
    var resume by remember { mutableIntStateOf(0) }
    // Bumping this counter restarts the effect below, so every resume reloads.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { resume++ }
    LaunchedEffect(resume, key, visibleBookIds) {
        state.value = ReadingShortcuts.load(ctx, visibleBookIds)
    }
    return state.value
}
