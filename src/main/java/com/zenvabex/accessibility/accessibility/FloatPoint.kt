package com.zenvabex.accessibility.accessibility

/**
 * A point in pixels, or in a unit square where a drawing says so.
 */
data class FloatPoint(
    val x: Float,
    val y: Float,
)
