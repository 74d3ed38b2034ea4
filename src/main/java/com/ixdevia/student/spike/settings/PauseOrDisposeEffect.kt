package com.ixdevia.student.spike.settings

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/** Settings has nothing to undo when the screen pauses or leaves composition. */
internal fun LifecycleResumePauseEffectScope.settingsOnPauseOrDispose(): LifecyclePauseOrDisposeEffectResult =
    onPauseOrDispose { }
