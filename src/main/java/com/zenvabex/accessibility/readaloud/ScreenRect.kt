/*
 * A float screen rectangle with validity, area and inclusive hit tests, each widening coordinates
 * to Double before doing arithmetic.
 */
package com.zenvabex.accessibility.readaloud

data class ScreenRect(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
) {
    fun isValid(): Boolean =
        listOf(left, top, right, bottom).all { it.isFinite() } && right > left && bottom > top

    fun getArea(): Double {
        // Invalid rectangles report infinite area, so they never compare smaller than a real one.
        if (!isValid()) return Double.POSITIVE_INFINITY
        val area = (right.toDouble() - left.toDouble()) * (bottom.toDouble() - top.toDouble())
        return if (area.isFinite() && area > 0) area else Double.POSITIVE_INFINITY
    }

    fun contains(point: ScreenPoint): Boolean {
        if (!point.x.isFinite() || !point.y.isFinite()) return false
        return contains(point.x.toDouble(), point.y.toDouble())
    }

    /**
     * Edges are inclusive, so (0,0,10,10) contains (10,10); an invalid rectangle contains nothing.
     */
    fun contains(x: Double, y: Double): Boolean =
        isValid() &&
            x.isFinite() &&
            y.isFinite() &&
            x >= left.toDouble() &&
            x <= right.toDouble() &&
            y >= top.toDouble() &&
            y <= bottom.toDouble()

    fun containsCenterOf(other: ScreenRect): Boolean {
        if (!other.isValid()) return false
        // For (2,2,4,6) the centre is (3,4).
        val centerX = (other.left.toDouble() + other.right.toDouble()) / 2.0
        val centerY = (other.top.toDouble() + other.bottom.toDouble()) / 2.0
        return contains(centerX, centerY)
    }
}
