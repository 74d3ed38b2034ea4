/*
 * DisposableEffect result that removes the observer from the owner's lifecycle when disposed, that
 * is, when the effect leaves composition or its keys change.
 */
package com.ixdevia.student.spike.commerce

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose(): Unit = owner.lifecycle.removeObserver(observer)
}
