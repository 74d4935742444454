/*
 * Calls close on a held AutoCloseable when its Compose disposable effect is disposed.
 */
package com.zenvabex.accessibility.camera

import androidx.compose.runtime.DisposableEffectResult

internal class CameraModeCloser(
    private val cameraMode: AutoCloseable,
) : DisposableEffectResult {
    override fun dispose() {
        cameraMode.close()
    }
}
