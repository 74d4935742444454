/*
 * Unregisters the given observer from the owner's lifecycle once the enclosing Compose disposable
 * effect is disposed, ending its delivery of lifecycle events from then on.
 */
package com.zenvabex.accessibility.camera

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class GrantedLifecycleObserverRemoval(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
