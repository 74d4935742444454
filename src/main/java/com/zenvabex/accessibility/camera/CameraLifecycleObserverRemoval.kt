/*
 * Removes a lifecycle observer from its owner when the Compose disposable effect holding this
 * result is disposed, so the observer stops getting lifecycle events.
 */
package com.zenvabex.accessibility.camera

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class CameraLifecycleObserverRemoval(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
