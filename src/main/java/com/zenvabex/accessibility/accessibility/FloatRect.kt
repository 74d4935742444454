/*
 * Axis-aligned float rectangle whose width and height never go negative, reading 0 when right <
 * left or bottom < top.
 */
package com.zenvabex.accessibility.accessibility

import kotlin.ranges.coerceAtLeast

data class FloatRect(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float
) {
    val width: Float
        get() = (right - left).coerceAtLeast(0f)

    val height: Float
        get() = (bottom - top).coerceAtLeast(0f)
}
