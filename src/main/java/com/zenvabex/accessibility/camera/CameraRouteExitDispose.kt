package com.zenvabex.accessibility.camera

import androidx.compose.runtime.DisposableEffectResult

private class CameraRouteExitDispose(
    private val receiver: CameraRouteExitCleanup,
) : DisposableEffectResult {
    /**
     * Runs the route-exit cleanup whenever Compose disposes this effect.
     */
    override fun dispose() {
        receiver.close()
    }
}
