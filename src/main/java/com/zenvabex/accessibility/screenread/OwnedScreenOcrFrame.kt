package com.zenvabex.accessibility.screenread

import android.graphics.Bitmap

/**
 * A captured software bitmap owned by one OCR pass. close only lets the pixels go: the bitmap is
 * not recycled, because the recognizer may still be reading it.
 */
internal class OwnedScreenOcrFrame(bitmap: Bitmap) : ScreenOcrFrame {
    @Volatile
    private var bitmap: Bitmap? = bitmap

    override val width: Int = bitmap.width
    override val height: Int = bitmap.height

    override fun <T> usePixels(block: (Bitmap) -> T): T =
        block(bitmap ?: throw IllegalStateException("The frame is closed."))

    override fun close() {
        bitmap = null
    }
}
