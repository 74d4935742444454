/*
 * Reduces three permission flags to one of four camera permission states, and the first matching
 * branch wins.
 */
package com.zenvabex.accessibility.camera

sealed interface CameraPermissionState {
    data object FirstRequest : CameraPermissionState
    data object Denied : CameraPermissionState
    data object PermanentlyDenied : CameraPermissionState
    data object Granted : CameraPermissionState
}

fun mapCameraPermission(
    granted: Boolean,
    requestedBefore: Boolean,
    shouldShowRationale: Boolean,
): CameraPermissionState = when {
    granted -> CameraPermissionState.Granted
    !requestedBefore -> CameraPermissionState.FirstRequest
    // A prior request with no rationale allowed, e.g. false, true, false, yields
    // PermanentlyDenied.
    shouldShowRationale -> CameraPermissionState.Denied
    else -> CameraPermissionState.PermanentlyDenied
}
