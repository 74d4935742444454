/*
 * Undoes magnification around the known zoom center to recover the touched screen point.
 * candidates pairs the raw point with that result, which is null for non-finite input or a scale
 * out of range.
 */
package com.zenvabex.accessibility.readaloud

import com.zenvabex.accessibility.accessibility.MagnificationSnapshot

/** Maps a touch point on a magnified screen back to unmagnified screen coordinates. */
class MagnifiedTouchCoordinateMapper {
    fun logicalPoint(point: ScreenPoint, snapshot: MagnificationSnapshot): ScreenPoint? {
        if (!point.x.isFinite() || !point.y.isFinite()) return null
        if (!snapshot.magnified || snapshot.scale == 1f) return point
        if (!snapshot.scale.isFinite() || snapshot.scale !in 2f..5f || !snapshot.hasKnownCenter) return null
        // Example: center 500, scale 2 and touch 700 give 500 + 200/2 = 600.
        return ScreenPoint(
            x = snapshot.centerX + ((point.x - snapshot.centerX) / snapshot.scale),
            y = snapshot.centerY + ((point.y - snapshot.centerY) / snapshot.scale),
        ).takeIf { it.x.isFinite() && it.y.isFinite() }
    }

    fun candidates(point: ScreenPoint, snapshot: MagnificationSnapshot): TouchCoordinateCandidates =
        TouchCoordinateCandidates(point, logicalPoint(point, snapshot))
}
