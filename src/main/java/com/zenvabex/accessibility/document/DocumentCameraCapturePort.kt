/*
 * Port that triggers a single document camera capture.
 */
package com.zenvabex.accessibility.document

fun interface DocumentCameraCapturePort {
    fun capture()
}
