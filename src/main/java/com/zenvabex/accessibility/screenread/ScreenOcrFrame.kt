/*
 * A closeable captured frame whose pixels are lent to a callback as a Bitmap.
 */
package com.zenvabex.accessibility.screenread

import android.graphics.Bitmap

interface ScreenOcrFrame : AutoCloseable {
    val width: Int
    val height: Int

    fun <T> usePixels(block: (Bitmap) -> T): T

    override fun close()
}
