/*
 * Turns raw touch events into magnification effects: one finger pans once it has moved past the
 * touch slop, two fingers pinch-scale relative to the scale reported when the second finger
 * landed, and a third finger cancels the session. Calls are expected in the order onDown, then any
 * onPointerDown, onMove or onPointerUp, then onUp or cancel. Out-of-order or invalid input returns
 * None and leaves the state as it was. All methods share the pointer map, and the changed flag
 * decides whether onUp reports Finish.
 */
package com.zenvabex.accessibility.accessibility

import kotlin.math.hypot

class MagnificationGestureSession(
    private val touchSlopPx: Float,
    private val minScale: Float = 1f,
    private val maxScale: Float = 5f
) {
    /**
     * Maps each live pointer id to its last known position, in insertion order; every onMove batch
     * must carry exactly this key set.
     */
    private val pointers = linkedMapOf<Int, FloatPoint>()
    /**
     * Point the current one-finger pan is measured from; it is reset to the remaining finger when
     * one of two fingers lifts.
     */
    private var panOrigin: FloatPoint? = null
    private var panStarted = false
    private var changed = false
    /**
     * NaN in both pinch fields means there is no pinch baseline; rebasePinch sets them when the
     * second finger lands.
     */
    private var pinchStartSpan = Float.NaN
    private var pinchStartScale = Float.NaN

    init {
        require(touchSlopPx.isFinite() && touchSlopPx >= 0f)
        require(minScale.isFinite() && maxScale.isFinite() && minScale >= 1f && minScale < maxScale)
    }

    val isTracking: Boolean
        get() = pointers.isNotEmpty()

    fun onDown(pointerId: Int, point: FloatPoint, actual: MagnificationSnapshot): GestureSessionEffect {
        // A second onDown while already tracking is ignored, so a session can only start from an
        // empty pointer map.
        if (isTracking || !validPointer(pointerId, point) || !validActual(actual)) return GestureSessionEffect.None
        pointers[pointerId] = point
        panOrigin = point
        panStarted = false
        changed = false
        return GestureSessionEffect.None
    }

    fun onPointerDown(
        pointerId: Int,
        point: FloatPoint,
        actual: MagnificationSnapshot
    ): GestureSessionEffect {
        if (
            !isTracking ||
            pointers.containsKey(pointerId) ||
            !validPointer(pointerId, point) ||
            !validActual(actual)
        ) {
            return GestureSessionEffect.None
        }
        // A third pointer ends the whole session with Cancelled rather than being added.
        if (pointers.size >= 2) return cancel()
        pointers[pointerId] = point
        // Takes the pinch baseline from the current span and from actual.scale, and requires the
        // slop to be crossed again before any later pan.
        rebasePinch(actual)
        return GestureSessionEffect.None
    }

    fun onMove(points: Map<Int, FloatPoint>): GestureSessionEffect {
        // Because the key sets must be equal, a batch that drops or adds a pointer is ignored
        // without updating positions.
        if (!isTracking || points.keys != pointers.keys || points.values.any { !it.isFinite() }) {
            return GestureSessionEffect.None
        }
        val effect = when (points.size) {
            1 -> movePan(points.entries.first().value)
            2 -> movePinch(points)
            else -> cancel()
        }
        // cancel() may already have emptied the map, and storing the new positions then would
        // restart tracking.
        if (isTracking) {
            pointers.clear()
            pointers.putAll(points)
        }
        return effect
    }

    fun onPointerUp(pointerId: Int, actual: MagnificationSnapshot): GestureSessionEffect {
        if (!pointers.containsKey(pointerId) || !validActual(actual)) return GestureSessionEffect.None
        pointers.remove(pointerId)
        // After one of two fingers lifts, the pinch baseline is dropped and a new pan starts from
        // the remaining finger, which must cross the slop again.
        if (pointers.size == 1) {
            val remaining = pointers.values.first()
            panOrigin = remaining
            panStarted = false
            clearPinch()
        }
        return GestureSessionEffect.None
    }

    fun onUp(pointerId: Int, actual: MagnificationSnapshot): GestureSessionEffect {
        if (!pointers.containsKey(pointerId) || !validActual(actual)) return GestureSessionEffect.None
        // Finish is reported only if a pan or pinch effect was emitted; it carries the caller's
        // snapshot.
        val effect = if (changed) GestureSessionEffect.Finish(actual) else GestureSessionEffect.None
        clear()
        return effect
    }

    fun cancel(): GestureSessionEffect {
        if (!isTracking) return GestureSessionEffect.None
        clear()
        return GestureSessionEffect.Cancelled
    }

    /**
     * Deltas are cumulative from the origin, which does not advance: with origin (100,100) and
     * slop 8, a move to (105,100) gives None, (110,100) gives PanDelta(10,0), and (120,100) gives
     * PanDelta(20,0).
     */
    private fun movePan(point: FloatPoint): GestureSessionEffect {
        val origin = panOrigin ?: return GestureSessionEffect.None
        if (!panStarted && distance(origin, point) < touchSlopPx) return GestureSessionEffect.None
        panStarted = true
        val delta = FloatPoint(point.x - origin.x, point.y - origin.y)
        if (delta.x == 0f && delta.y == 0f) return GestureSessionEffect.None
        changed = true
        return GestureSessionEffect.PanDelta(delta)
    }

    private fun movePinch(points: Map<Int, FloatPoint>): GestureSessionEffect {
        // Rejects a missing baseline, as well as a zero starting span when both fingers landed on
        // the same point.
        if (!pinchStartSpan.isFinite() || pinchStartSpan <= 0f || !pinchStartScale.isFinite()) {
            return GestureSessionEffect.None
        }
        val values = points.values.toList()
        val span = distance(values[0], values[1])
        if (!span.isFinite() || span <= 0f) return GestureSessionEffect.None
        // Example: start span 200, start scale 2, current span 300 gives 2*300/200 = 3; a span of
        // 600 gives 6, which is clamped to 5 with the default maximum.
        val scale = (pinchStartScale * span / pinchStartSpan).coerceIn(minScale, maxScale)
        val focus = FloatPoint((values[0].x + values[1].x) / 2f, (values[0].y + values[1].y) / 2f)
        if (!scale.isFinite() || !focus.isFinite()) return GestureSessionEffect.None
        changed = true
        return GestureSessionEffect.Pinch(scale, focus)
    }

    private fun rebasePinch(actual: MagnificationSnapshot) {
        val values = pointers.values.toList()
        pinchStartSpan = if (values.size == 2) distance(values[0], values[1]) else Float.NaN
        pinchStartScale = actual.scale
        panStarted = false
    }

    private fun clearPinch() {
        pinchStartSpan = Float.NaN
        pinchStartScale = Float.NaN
    }

    private fun clear() {
        pointers.clear()
        panOrigin = null
        panStarted = false
        changed = false
        clearPinch()
    }

    private fun validPointer(pointerId: Int, point: FloatPoint): Boolean =
        pointerId >= 0 && point.isFinite()

    /**
     * With the default range 1..5, a snapshot at scale 5.5 is rejected, so no event that carries
     * it can change the session.
     */
    private fun validActual(actual: MagnificationSnapshot): Boolean =
        actual.scale.isFinite() &&
            actual.scale in minScale..maxScale &&
            actual.hasValidCenterRepresentation

    private fun FloatPoint.isFinite(): Boolean = x.isFinite() && y.isFinite()

    /**
     * Computed in double precision through hypot, then narrowed to Float.
     */
    private fun distance(first: FloatPoint, second: FloatPoint): Float =
        hypot((second.x - first.x).toDouble(), (second.y - first.y).toDouble()).toFloat()
}
