/*
 * Captures whether magnification is on, its scale and an optional center, where NaN in both
 * coordinates means the center is unknown.
 */
package com.zenvabex.accessibility.accessibility

data class MagnificationSnapshot(
    val magnified: Boolean,
    val scale: Float,
    val centerX: Float = Float.NaN,
    val centerY: Float = Float.NaN,
) {
    val hasKnownCenter: Boolean
        get() = centerX.isFinite() && centerY.isFinite()

    val hasUnknownCenter: Boolean
        get() = centerX.isNaN() && centerY.isNaN()

    /**
     * False when exactly one coordinate is NaN or either coordinate is infinite.
     */
    val hasValidCenterRepresentation: Boolean
        get() = hasKnownCenter || hasUnknownCenter
}
