/*
 * Converts the fixed 108 x 96 dp floating control size into rounded pixel dimensions for one
 * screen density.
 */
package com.zenvabex.accessibility.accessibility

import kotlin.math.abs
import kotlin.math.roundToInt

const val FLOATING_CONTROL_WIDTH_DP = 108

const val FLOATING_CONTROL_HEIGHT_DP = 96

internal class FloatingControlSizePolicy(
    private val density: Float
) {
    init {
        // Rejects zero, negative, NaN and infinite densities; at density 2.5 resolve gives 270 x
        // 240 px.
        require(abs(density) <= Float.MAX_VALUE && density > 0f)
    }

    fun resolve(magnificationScale: Float): FloatingOverlaySize = FloatingOverlaySize(
        width = (FLOATING_CONTROL_WIDTH_DP * density).roundToInt(),
        height = (FLOATING_CONTROL_HEIGHT_DP * density).roundToInt()
    )
}
