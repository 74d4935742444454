/*
 * Captures a region of the default display through the accessibility screenshot API and hands it
 * back as a cropped software bitmap for OCR. Each capture takes a new generation number, and
 * cancel and close bump that counter, so results of earlier requests are dropped with their
 * hardware buffer closed and their callback never invoked. Callers get Failed after close, on a
 * throwing call, on a null bitmap or a crop error, and SecureContent when a secure window blocks
 * the screenshot. Screenshot callbacks run on the service's main executor.
 */
package com.zenvabex.accessibility.screenread

import android.accessibilityservice.AccessibilityService
import android.graphics.Bitmap
import android.view.Display
import java.util.concurrent.atomic.AtomicBoolean

internal class AndroidAccessibilityScreenshotCapture(
    private val service: AccessibilityService,
) : ScreenRegionCapturePort {
    /**
     * Set once by close; from then on every capture fails at once and late results are discarded.
     */
    private val closed = AtomicBoolean(false)
    /**
     * Id of the newest request; a screenshot result is used only while the id it captured still
     * matches.
     */
    private var generation = 0L

    override fun capture(region: PhysicalScreenRect, callback: (ScreenCaptureResult) -> Unit) {
        if (closed.get()) {
            callback(ScreenCaptureResult.Failed)
            return
        }
        val id = ++generation
        try {
            service.takeScreenshot(
                Display.DEFAULT_DISPLAY,
                service.mainExecutor,
                object : AccessibilityService.TakeScreenshotCallback {
                    override fun onSuccess(screenshot: AccessibilityService.ScreenshotResult) {
                        // Stale or closed request: release the buffer and report nothing, so the
                        // caller sees no result for it.
                        if (closed.get() || id != generation) {
                            screenshot.hardwareBuffer.close()
                            return
                        }
                        var result: ScreenCaptureResult? = null
                        try {
                            val hardwareBitmap = Bitmap.wrapHardwareBuffer(
                                screenshot.hardwareBuffer,
                                screenshot.colorSpace,
                            )
                            if (hardwareBitmap == null) {
                                callback(ScreenCaptureResult.Failed)
                            } else {
                                // Clamp to the bitmap while keeping at least one pixel each way:
                                // with width 1080, left 1200 becomes 1079 and right becomes 1080,
                                // a 1-pixel-wide crop.
                                val left = region.left.toInt().coerceIn(0, hardwareBitmap.width - 1)
                                val top = region.top.toInt().coerceIn(0, hardwareBitmap.height - 1)
                                val right = region.right.toInt().coerceIn(left + 1, hardwareBitmap.width)
                                val bottom = region.bottom.toInt().coerceIn(top + 1, hardwareBitmap.height)
                                // The copy yields a new software ARGB_8888 bitmap, separate from
                                // the hardware buffer that is closed in finally.
                                val cropped = Bitmap.createBitmap(
                                    hardwareBitmap,
                                    left,
                                    top,
                                    right - left,
                                    bottom - top,
                                ).copy(Bitmap.Config.ARGB_8888, false)
                                result = ScreenCaptureResult.Success(OwnedScreenOcrFrame(cropped))
                            }
                        } catch (_: RuntimeException) {
                            result = ScreenCaptureResult.Failed
                        } finally {
                            screenshot.hardwareBuffer.close()
                        }
                        // Null only on the null-bitmap path, which already reported Failed; the
                        // buffer is closed before this callback runs.
                        result?.let(callback)
                    }

                    override fun onFailure(errorCode: Int) {
                        if (closed.get() || id != generation) return
                        callback(
                            if (errorCode == AccessibilityService.ERROR_TAKE_SCREENSHOT_SECURE_WINDOW) {
                                ScreenCaptureResult.SecureContent
                            } else {
                                ScreenCaptureResult.Failed
                            },
                        )
                    }
                },
            )
        } catch (_: RuntimeException) {
            // takeScreenshot itself threw, so no callback object will ever fire; report failure
            // here.
            callback(ScreenCaptureResult.Failed)
        }
    }

    override fun cancel() {
        // Drops the pending request without calling its callback; later captures still work.
        generation += 1
    }

    override fun close() {
        // Only the first close bumps the generation; repeated calls do nothing.
        if (closed.compareAndSet(false, true)) generation += 1
    }
}
