/*
 * Places the floating overlay inside a safe rectangle. defaultPosition picks a side edge at 60% of
 * the height, and clamp keeps the overlay fully inside the bounds. snapToNearestEdge clamps first,
 * then moves the overlay to the closer horizontal edge.
 */
package com.zenvabex.accessibility.accessibility

import com.zenvabex.accessibility.settings.FloatingButtonSide
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

object FloatingMagnifierPositioner {
    private const val DEFAULT_VERTICAL_FRACTION = 0.6f

    fun defaultPosition(
        safeBounds: FloatRect,
        overlayWidth: Float,
        overlayHeight: Float,
        side: FloatingButtonSide = FloatingButtonSide.RIGHT
    ): FloatPoint {
        val edgeX = if (side == FloatingButtonSide.LEFT) {
            safeBounds.left
        } else {
            safeBounds.right - overlayWidth
        }
        // Centers the overlay on the 60% line: bounds top 0, height 1000 and overlay height 100
        // give y = 550.
        val y = safeBounds.top + (safeBounds.height * DEFAULT_VERTICAL_FRACTION) - (overlayHeight / 2f)
        return clamp(
            requested = FloatPoint(
                x = edgeX,
                y = y
            ),
            safeBounds = safeBounds,
            overlayWidth = overlayWidth,
            overlayHeight = overlayHeight
        )
    }

    fun clamp(
        requested: FloatPoint,
        safeBounds: FloatRect,
        overlayWidth: Float,
        overlayHeight: Float
    ): FloatPoint {
        // coerceAtLeast keeps each range valid when the overlay is larger than the bounds; the
        // position then pins to the left or top edge instead of coerceIn throwing.
        return FloatPoint(
            x = requested.x.coerceIn(
                safeBounds.left,
                (safeBounds.right - overlayWidth).coerceAtLeast(safeBounds.left)
            ),
            y = requested.y.coerceIn(
                safeBounds.top,
                (safeBounds.bottom - overlayHeight).coerceAtLeast(safeBounds.top)
            )
        )
    }

    fun snapToNearestEdge(
        current: FloatPoint,
        safeBounds: FloatRect,
        overlayWidth: Float,
        overlayHeight: Float
    ): FloatPoint {
        val clamped = clamp(
            requested = current,
            safeBounds = safeBounds,
            overlayWidth = overlayWidth,
            overlayHeight = overlayHeight
        )
        val leftDistance = kotlin.math.abs(clamped.x - safeBounds.left)
        val rightX = (safeBounds.right - overlayWidth).coerceAtLeast(safeBounds.left)
        val rightDistance = kotlin.math.abs(rightX - clamped.x)
        // Ties go left: with left 0, right 1000 and width 100, x = 450 is 450 from both 0 and 900,
        // so it snaps to 0.
        val snappedX = if (leftDistance <= rightDistance) safeBounds.left else rightX

        return clamped.copy(x = snappedX)
    }
}
