package com.zenvabex.accessibility.accessibility

/**
 * An overlay window's size in whole pixels.
 */
data class FloatingOverlaySize(
    val width: Int,
    val height: Int,
)
