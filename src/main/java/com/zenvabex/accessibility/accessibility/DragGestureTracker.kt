/*
 * Classifies a pointer sequence as a click or a drag by its distance from the down point against
 * touchSlop. Once the slop is crossed, the gesture stays a drag until up or cancel.
 */
package com.zenvabex.accessibility.accessibility

import kotlin.math.hypot

internal class DragGestureTracker(private val touchSlop: Float) {
    private var down: FloatPoint? = null
    private var dragging = false

    fun onDown(point: FloatPoint) {
        down = point
        dragging = false
    }

    fun onMove(point: FloatPoint): DragDecision {
        val start = down ?: return DragDecision.Pending
        // With touchSlop 8, moving from (0,0) to (6,8) covers a distance of 10, so dragging
        // starts.
        if (!dragging &&
            hypot(point.x - start.x, point.y - start.y) >= touchSlop
        ) {
            dragging = true
        }
        return if (dragging) DragDecision.Drag else DragDecision.Pending
    }

    fun onUp(point: FloatPoint): DragDecision {
        // Checks the up point too, so a release beyond the slop with no move events still ends as
        // DragFinished.
        onMove(point)
        val decision = if (dragging) DragDecision.DragFinished else DragDecision.Click
        down = null
        dragging = false
        return decision
    }

    fun cancel() {
        down = null
        dragging = false
    }
}
