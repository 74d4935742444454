/*
 * Outcomes of one gesture session step: no change, a pinch toward a scale at a focus, a pan delta,
 * a finish with the final state, or cancellation.
 */
package com.zenvabex.accessibility.accessibility

sealed interface GestureSessionEffect {
    data object None : GestureSessionEffect
    data class Pinch(val targetScale: Float, val focus: FloatPoint) : GestureSessionEffect
    data class PanDelta(val delta: FloatPoint) : GestureSessionEffect
    data class Finish(val actual: MagnificationSnapshot) : GestureSessionEffect
    data object Cancelled : GestureSessionEffect
}
