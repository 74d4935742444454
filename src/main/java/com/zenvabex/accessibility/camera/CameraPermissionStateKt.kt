package com.zenvabex.accessibility.camera

/**
 * Order matters: a grant wins over history, and rationale only counts once a request was made.
 */
fun mapCameraPermission(
    granted: Boolean,
    requestedBefore: Boolean,
    shouldShowRationale: Boolean,
): CameraPermissionState = when {
    granted -> CameraPermissionState.Granted
    !requestedBefore -> CameraPermissionState.FirstRequest
    shouldShowRationale -> CameraPermissionState.Denied
    else -> CameraPermissionState.PermanentlyDenied
}
