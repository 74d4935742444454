/*
 * Compose disposal result that takes the capture coordinator out of the foreground, then releases
 * the camera magnifier controller.
 */
package com.zenvabex.accessibility.document

import androidx.compose.runtime.DisposableEffectResult
import com.zenvabex.accessibility.camera.CameraXCameraMagnifierController
import kotlin.jvm.internal.Ref

internal class CameraReleaseDisposer(
    private val captureCoordinator: Ref.ObjectRef<DocumentCaptureCoordinator?>,
    private val camera: CameraXCameraMagnifierController,
) : DisposableEffectResult {
    override fun dispose() {
        // If the reference holds null, this throws and camera.release() below is never reached.
        captureCoordinator.element?.setForeground(false)
            ?: throw UninitializedPropertyAccessException("lateinit property captureCoordinator has not been initialized")
        camera.release()
    }
}
