package com.zenvabex.accessibility.screenread

/** A rectangle in physical screen pixels, the space of captures and OCR boxes. */
data class PhysicalScreenRect(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
) {
    val width: Float
        get() = right - left

    val height: Float
        get() = bottom - top
}
