/*
 * Runs close on the given route-exit cleanup object when its Compose disposable effect is
 * disposed.
 */
package com.zenvabex.accessibility.camera

import androidx.compose.runtime.DisposableEffectResult

internal class CameraRouteExitDispose(
    private val receiver: CameraRouteExitCleanup,
) : DisposableEffectResult {
    override fun dispose() {
        receiver.close()
    }
}
