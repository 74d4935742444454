/*
 * Sealed outcome of a screen capture: a frame on success, or the reason no frame was produced.
 */
package com.zenvabex.accessibility.screenread

sealed interface ScreenCaptureResult {
    data class Success(val frame: ScreenOcrFrame) : ScreenCaptureResult
    data object ConsentRequired : ScreenCaptureResult
    data object ConsentDenied : ScreenCaptureResult
    data object SecureContent : ScreenCaptureResult
    data object Failed : ScreenCaptureResult
}
