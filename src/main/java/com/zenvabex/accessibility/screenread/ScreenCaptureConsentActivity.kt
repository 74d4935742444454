package com.zenvabex.accessibility.screenread

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics

/**
 * Screen capture below API 30, where the service cannot take screenshots: asks for MediaProjection
 * consent for the pending request named in the intent, mirrors the screen once into an ImageReader,
 * crops the request's region and hands the result back through [LegacyProjectionBroker].
 */
class ScreenCaptureConsentActivity : Activity() {
    private val handler = Handler(Looper.getMainLooper())
    private var projection: MediaProjection? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var imageReader: ImageReader? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity is still waiting for the consent it already asked for.
        if (savedInstanceState != null) return
        try {
            startActivityForResult(projectionManager().createScreenCaptureIntent(), REQUEST_CONSENT)
        } catch (_: RuntimeException) {
            LegacyProjectionBroker.fail(requestId(), ScreenCaptureResult.Failed)
            finish()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_CONSENT) return
        // A request that was cancelled or replaced meanwhile gets nothing.
        val pending = LegacyProjectionBroker.take(requestId())
        when {
            pending == null -> finish()
            resultCode != RESULT_OK || data == null -> finishWith(pending, ScreenCaptureResult.ConsentDenied)
            else -> try {
                capture(pending, projectionManager().getMediaProjection(resultCode, data))
            } catch (_: RuntimeException) {
                finishWith(pending, ScreenCaptureResult.Failed)
            }
        }
    }

    override fun onDestroy() {
        release()
        super.onDestroy()
    }

    private fun capture(pending: LegacyProjectionBroker.Pending, mediaProjection: MediaProjection?) {
        if (mediaProjection == null) {
            finishWith(pending, ScreenCaptureResult.Failed)
            return
        }
        projection = mediaProjection
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        windowManager.defaultDisplay.getRealMetrics(metrics)
        val reader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2)
        imageReader = reader
        // The first mirrored frame is taken; the listener is dropped with the reader afterwards.
        reader.setOnImageAvailableListener({ source ->
            val result = try {
                source.acquireLatestImage()?.use { image ->
                    val plane = image.planes[0]
                    // Rows may be padded, so the bitmap is as wide as a padded row, then cropped.
                    val screen = Bitmap.createBitmap(
                        plane.rowStride / plane.pixelStride,
                        image.height,
                        Bitmap.Config.ARGB_8888,
                    )
                    screen.copyPixelsFromBuffer(plane.buffer)
                    ScreenCaptureResult.Success(OwnedScreenOcrFrame(crop(screen, pending.region, image.width)))
                }
            } catch (_: RuntimeException) {
                ScreenCaptureResult.Failed
            } ?: return@setOnImageAvailableListener
            finishWith(pending, result)
        }, handler)
        virtualDisplay = mediaProjection.createVirtualDisplay(
            "screen_read",
            metrics.widthPixels,
            metrics.heightPixels,
            metrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            reader.surface,
            null,
            handler,
        )
    }

    // Clamped like the screenshot capture: inside the screen and at least 1 pixel each way.
    private fun crop(screen: Bitmap, region: PhysicalScreenRect, screenWidth: Int): Bitmap {
        val left = region.left.toInt().coerceIn(0, screenWidth - 1)
        val top = region.top.toInt().coerceIn(0, screen.height - 1)
        val right = region.right.toInt().coerceIn(left + 1, screenWidth)
        val bottom = region.bottom.toInt().coerceIn(top + 1, screen.height)
        return Bitmap.createBitmap(screen, left, top, right - left, bottom - top)
    }

    private fun finishWith(pending: LegacyProjectionBroker.Pending, result: ScreenCaptureResult) {
        release()
        LegacyProjectionBroker.deliver(pending, result)
        finish()
    }

    private fun release() {
        imageReader?.setOnImageAvailableListener(null, null)
        virtualDisplay?.release()
        virtualDisplay = null
        imageReader?.close()
        imageReader = null
        projection?.stop()
        projection = null
    }

    private fun requestId(): Long = intent.getLongExtra(LegacyProjectionBroker.EXTRA_REQUEST_ID, 0L)

    private fun projectionManager(): MediaProjectionManager =
        getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager

    private companion object {
        const val REQUEST_CONSENT = 1
    }
}
