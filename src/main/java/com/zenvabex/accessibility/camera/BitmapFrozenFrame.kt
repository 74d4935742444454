/*
 * Wraps a captured bitmap as a FrozenFrame whose image stays readable until release drops both
 * references to it.
 */
package com.zenvabex.accessibility.camera

import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.util.concurrent.atomic.AtomicBoolean

internal class BitmapFrozenFrame(source: Bitmap) : FrozenFrame {
    private val released = AtomicBoolean(false)
    private var bitmap: Bitmap? = source
    private var imageBitmap: ImageBitmap? = source.asImageBitmap()

    override val image: ImageBitmap?
        get() = imageBitmap

    override fun release() {
        // compareAndSet lets only the first release clear the references, so repeated or
        // concurrent calls do nothing.
        if (released.compareAndSet(false, true)) {
            imageBitmap = null
            bitmap = null
        }
    }
}
