/*
 * What a pan session asks its caller to do: nothing, cancel, shift by a delta, or finish with
 * start and end snapshots.
 */
package com.zenvabex.accessibility.accessibility

sealed interface PanSessionEffect {
    data object None : PanSessionEffect
    data object Cancelled : PanSessionEffect
    data class ApplyDelta(val delta: FloatPoint) : PanSessionEffect
    data class Finish(val start: MagnificationSnapshot, val end: MagnificationSnapshot) : PanSessionEffect
}
