/*
 * Tracks one pointer through a drag-to-pan gesture and turns its touch events into effects for the
 * caller to apply. onDown starts tracking only from a magnified snapshot with a known center.
 * onMove reports deltas once the touch slop is crossed, confirm records the latest snapshot the
 * caller applied, and onUp reports the start and end snapshots if the gesture moved. A second
 * pointer cancels the session, and both onUp and cancel clear every field so the next onDown
 * starts fresh.
 */
package com.zenvabex.accessibility.accessibility

import kotlin.math.hypot

class MagnificationPanSession(private val touchSlopPx: Float) {
    private var pointerId: Int? = null
    private var previousPoint: FloatPoint? = null
    private var startSnapshot: MagnificationSnapshot? = null
    /**
     * Used as the end snapshot in onUp when the snapshot passed there is not a valid pan state.
     */
    private var lastConfirmedSnapshot: MagnificationSnapshot? = null
    private var moved = false

    val isTracking: Boolean get() = pointerId != null

    init {
        require(touchSlopPx.isFinite() && touchSlopPx >= 0f)
    }

    fun onDown(
        pointerId: Int,
        point: FloatPoint,
        snapshot: MagnificationSnapshot,
    ): PanSessionEffect {
        if (isTracking || pointerId < 0 || !point.isFinite() || !snapshot.isValidPanStart) {
            return PanSessionEffect.None
        }
        this.pointerId = pointerId
        previousPoint = point
        startSnapshot = snapshot
        lastConfirmedSnapshot = snapshot
        moved = false
        return PanSessionEffect.None
    }

    fun onMove(pointerId: Int, point: FloatPoint): PanSessionEffect {
        if (this.pointerId != pointerId || !point.isFinite()) return PanSessionEffect.None
        val previous = previousPoint ?: return PanSessionEffect.None
        val delta = FloatPoint(point.x - previous.x, point.y - previous.y)
        // Slop is checked only before the first accepted move; after that, small deltas pass too.
        // With a slop of 8, a first move of (3, 4) is 5 away and is dropped, and previousPoint
        // stays unchanged, so the next move is measured from the down point.
        if (!moved && hypot(delta.x, delta.y) < touchSlopPx) return PanSessionEffect.None
        moved = true
        previousPoint = point
        return if (delta.x == 0f && delta.y == 0f) {
            PanSessionEffect.None
        } else {
            PanSessionEffect.ApplyDelta(delta)
        }
    }

    fun onUp(
        pointerId: Int,
        point: FloatPoint,
        actual: MagnificationSnapshot,
    ): PanSessionEffect {
        if (this.pointerId != pointerId || !point.isFinite()) return PanSessionEffect.None
        val start = startSnapshot
        val end = actual.takeIf { it.isValidPanStart } ?: lastConfirmedSnapshot
        val effect = if (moved && start != null && end != null) {
            PanSessionEffect.Finish(start = start, end = end)
        } else {
            PanSessionEffect.None
        }
        clear()
        return effect
    }

    fun onSecondPointer(): PanSessionEffect = cancel()

    fun confirm(snapshot: MagnificationSnapshot) {
        if (isTracking && snapshot.isValidPanStart) lastConfirmedSnapshot = snapshot
    }

    fun cancel(): PanSessionEffect {
        if (!isTracking) return PanSessionEffect.None
        clear()
        return PanSessionEffect.Cancelled
    }

    private fun clear() {
        pointerId = null
        previousPoint = null
        startSnapshot = null
        lastConfirmedSnapshot = null
        moved = false
    }

    private fun FloatPoint.isFinite(): Boolean = x.isFinite() && y.isFinite()

    private val MagnificationSnapshot.isValidPanStart: Boolean
        get() = magnified && scale.isFinite() && scale > 1f && hasKnownCenter
}
