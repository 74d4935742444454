/*
 * Pairs an optional ImageBitmap with a release method that implementations define.
 */
package com.zenvabex.accessibility.camera

import androidx.compose.ui.graphics.ImageBitmap

interface FrozenFrame {
    val image: ImageBitmap?
    fun release()
}
