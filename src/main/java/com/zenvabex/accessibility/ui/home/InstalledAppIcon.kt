/*
 * Icon result that either carries a loaded bitmap or signals the fallback case.
 */
package com.zenvabex.accessibility.ui.home

import androidx.compose.ui.graphics.ImageBitmap

sealed interface InstalledAppIcon {
    data class Available(val bitmap: ImageBitmap) : InstalledAppIcon
    data object Fallback : InstalledAppIcon
}
