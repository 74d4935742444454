/*
 * Usable display rectangle in physical screen coordinates; the init check rejects empty or
 * inverted bounds with IllegalArgumentException.
 */
package com.zenvabex.accessibility.screenread

data class DisplaySafeArea(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
) {
    init {
        require(right > left && bottom > top)
    }

    /**
     * Edges may touch the area's border, but a zero-size rect returns false even when it lies
     * inside.
     */
    fun contains(rect: PhysicalScreenRect): Boolean =
        rect.left >= left &&
            rect.top >= top &&
            rect.right <= right &&
            rect.bottom <= bottom &&
            rect.width > 0f &&
            rect.height > 0f
}
