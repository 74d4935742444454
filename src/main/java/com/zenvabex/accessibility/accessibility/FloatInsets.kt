/*
 * Holds four edge insets in float units; max combines two sets edge by edge, keeping the larger
 * value on each side.
 */
package com.zenvabex.accessibility.accessibility

internal data class FloatInsets(
    val left: Float = 0f,
    val top: Float = 0f,
    val right: Float = 0f,
    val bottom: Float = 0f
) {
    fun max(other: FloatInsets): FloatInsets = FloatInsets(
        left = maxOf(left, other.left),
        top = maxOf(top, other.top),
        right = maxOf(right, other.right),
        bottom = maxOf(bottom, other.bottom)
    )
}
