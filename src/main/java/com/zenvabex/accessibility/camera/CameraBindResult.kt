/*
 * Outcome of binding the camera: Ready carries the zoom range and whether a flash exists, and the
 * other cases carry no data.
 */
package com.zenvabex.accessibility.camera

sealed interface CameraBindResult {
    data class Ready(
        val zoom: CameraZoom,
        val hasFlash: Boolean,
    ) : CameraBindResult

    data object RearCameraUnavailable : CameraBindResult
    data object Failed : CameraBindResult
}
