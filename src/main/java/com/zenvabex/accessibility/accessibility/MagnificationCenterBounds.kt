/*
 * Allowed range for the magnification center; isValid requires all four limits to be finite and
 * each minimum to be no larger than its maximum.
 */
package com.zenvabex.accessibility.accessibility

data class MagnificationCenterBounds(
    val minX: Float,
    val minY: Float,
    val maxX: Float,
    val maxY: Float,
) {
    val isValid: Boolean
        get() = minX.isFinite() &&
            minY.isFinite() &&
            maxX.isFinite() &&
            maxY.isFinite() &&
            minX <= maxX &&
            minY <= maxY
}
