/*
 * Internal abstraction for anything able to produce a Compose ImageBitmap on request.
 */
package com.zenvabex.accessibility.ui.home

import androidx.compose.ui.graphics.ImageBitmap

internal interface InstalledAppIconConversion {
    fun toImageBitmap(): ImageBitmap
}
