package com.zenvabex.accessibility.camera

/**
 * States produced by mapCameraPermission; Denied is the only state where a rationale applies.
 */
sealed interface CameraPermissionState {
    data object FirstRequest : CameraPermissionState
    data object Denied : CameraPermissionState
    data object PermanentlyDenied : CameraPermissionState
    data object Granted : CameraPermissionState
}
