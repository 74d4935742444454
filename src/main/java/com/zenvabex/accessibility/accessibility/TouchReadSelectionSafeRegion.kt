/*
 * Represents a touchable area as one bounding rectangle minus excluded rectangles. resolve shrinks
 * a display rect by insets, clamps it to at least one unit each way, and clips the exclusions to
 * the result. accepts tests a single point against that area. touchableRects splits the same area
 * into rectangle pieces.
 */
package com.zenvabex.accessibility.accessibility

import com.zenvabex.accessibility.readaloud.ScreenPoint

internal data class TouchReadSelectionSafeRegion(
    val bounds: FloatRect,
    val excluded: List<FloatRect>,
) {
    fun accepts(point: ScreenPoint): Boolean {
        // NaN or infinite coordinates are rejected before any containment check.
        if (!point.x.isFinite() || !point.y.isFinite()) return false
        if (!bounds.contains(point)) return false
        return excluded.none { it.contains(point) }
    }

    fun touchableRects(): List<FloatRect> {
        // Starts from the whole bounds and subtracts each cutout from every remaining piece in
        // turn. Pieces narrower or shorter than one unit are dropped at the end.
        val pieces = mutableListOf(bounds)
        for (cutout in excluded) {
            val nextPieces = mutableListOf<FloatRect>()
            for (piece in pieces) nextPieces += piece.subtract(cutout)
            pieces.clear()
            pieces += nextPieces
        }
        return pieces.filter { it.width >= 1f && it.height >= 1f }
    }

    companion object {
        fun resolve(
            display: FloatRect,
            insets: FloatInsets,
            excluded: List<FloatRect> = emptyList(),
        ): TouchReadSelectionSafeRegion {
            // Non-finite edges fall back so the bounds are always at least 1 wide and 1 tall.
            // Example: a display of 0..100 with left inset 30 and right inset 90 gives left 30,
            // and right 10 is coerced up to 31.
            val safeLeft = display.left.finiteOrZero()
            val safeTop = display.top.finiteOrZero()
            val safeRight = display.right.finiteOr(safeLeft + 1f).coerceAtLeast(safeLeft + 1f)
            val safeBottom = display.bottom.finiteOr(safeTop + 1f).coerceAtLeast(safeTop + 1f)
            val left = (safeLeft + insets.left.nonNegativeFinite())
                .coerceIn(safeLeft, safeRight - 1f)
            val top = (safeTop + insets.top.nonNegativeFinite())
                .coerceIn(safeTop, safeBottom - 1f)
            val right = (safeRight - insets.right.nonNegativeFinite())
                .coerceIn(left + 1f, safeRight)
            val bottom = (safeBottom - insets.bottom.nonNegativeFinite())
                .coerceIn(top + 1f, safeBottom)
            val bounds = FloatRect(left, top, right, bottom)
            return TouchReadSelectionSafeRegion(
                bounds = bounds,
                excluded = excluded.mapNotNull { it.intersection(bounds) },
            )
        }
    }
}
