/*
 * Builds the camera preview view and prepares bitmaps for OCR, copying small frames and
 * downscaling large ones so the longest edge stays within a fixed cap.
 */
package com.zenvabex.accessibility.camera

import android.content.Context
import android.graphics.Bitmap
import androidx.camera.view.PreviewView
import kotlin.math.max

fun createCameraPreviewView(context: Context): PreviewView {
    return PreviewView(context).apply {
        implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        scaleType = PreviewView.ScaleType.FILL_CENTER
    }
}

private const val OCR_MAX_EDGE = 2_048

// Copies the bitmap, downscaling so the longest edge is at most OCR_MAX_EDGE; null on failure.
internal fun createOcrBitmap(source: Bitmap): Bitmap? = runCatching {
    val longestEdge = max(source.width, source.height)
    if (longestEdge <= OCR_MAX_EDGE) {
        source.copy(source.config ?: Bitmap.Config.ARGB_8888, false)
    } else {
        // Example: a 4000x3000 source gives scale 0.512, so the result is 2048x1536.
        val scale = OCR_MAX_EDGE.toFloat() / longestEdge.toFloat()
        // A very thin image could round one side down to 0, and coerceAtLeast keeps each side at
        // least 1 pixel.
        val width = (source.width * scale).toInt().coerceAtLeast(1)
        val height = (source.height * scale).toInt().coerceAtLeast(1)
        Bitmap.createScaledBitmap(source, width, height, true)
    }
}.getOrNull()
