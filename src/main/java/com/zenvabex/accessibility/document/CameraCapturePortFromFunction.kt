/*
 * Adapts a no-argument lambda to DocumentCameraCapturePort, running it once on each capture()
 * call.
 */
package com.zenvabex.accessibility.document

internal class CameraCapturePortFromFunction(private val action: () -> Unit) : DocumentCameraCapturePort {
    override fun capture() {
        action()
    }
}
