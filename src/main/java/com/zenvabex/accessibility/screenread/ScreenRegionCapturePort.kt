/*
 * Asynchronous capture of a physical screen region, which can be cancelled and closed.
 */
package com.zenvabex.accessibility.screenread

interface ScreenRegionCapturePort : AutoCloseable {
    fun capture(region: PhysicalScreenRect, callback: (ScreenCaptureResult) -> Unit)

    fun cancel()

    override fun close()
}
