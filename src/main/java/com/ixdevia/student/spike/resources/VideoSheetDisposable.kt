package com.ixdevia.student.spike.resources

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** On dispose: detach the lifecycle observer, save right away and release the controller. */
fun DisposableEffectScope.onVideoSheetDispose(
    lifecycle: Lifecycle,
    obs: LifecycleEventObserver,
    ctl: VideoController,
    saveNow: State<(Boolean) -> Unit>,
): DisposableEffectResult = onDispose {
    // Detach first so no lifecycle callback arrives after the controller is released.
    lifecycle.removeObserver(obs)
    // Reading saveNow.value here uses the latest lambda, not the one captured when the effect
    // started; it runs before release.
    saveNow.value(true)
    ctl.release()
}
