/*
 * Rasterizes a wrapped Drawable into a Compose ImageBitmap at the drawable's own intrinsic size.
 */
package com.zenvabex.accessibility.ui.home

import android.graphics.drawable.Drawable

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap

class AndroidDrawableInstalledAppIconConversion(private val drawable: Drawable) : InstalledAppIconConversion {
    override fun toImageBitmap(): ImageBitmap {
        // Drawables without an intrinsic size report -1 and would give an invalid bitmap size, so
        // any non-positive size falls back to 96px.
        val width = drawable.intrinsicWidth.takeIf { it > 0 } ?: DEFAULT_ICON_SIZE_PX
        val height = drawable.intrinsicHeight.takeIf { it > 0 } ?: DEFAULT_ICON_SIZE_PX
        return drawable.toBitmap(width = width, height = height).asImageBitmap()
    }

    private companion object {
        const val DEFAULT_ICON_SIZE_PX = 96
    }
}
