/*
 * Decides whether the touch-read bubble should be moved to the center of the largest touchable
 * area. It returns null when the bubble's bounds are invalid, when there is no touchable area, or
 * when no move is needed.
 */
package com.zenvabex.accessibility.accessibility

import com.zenvabex.accessibility.readaloud.ScreenPoint
import com.zenvabex.accessibility.readaloud.ScreenRect

internal object TouchReadAutoCenterPolicy {
    // Moves the bubble to the center of the largest touchable area unless it already
    // sits in that area's central part and is not behind an excluded panel.
    fun plan(
        bounds: ScreenRect,
        safeRegion: TouchReadSelectionSafeRegion,
    ): AutoCenterPlan? {
        if (!bounds.isValid()) return null
        val currentCenter =
            ScreenPoint(
                x = (bounds.left + bounds.right) / 2f,
                y = (bounds.top + bounds.bottom) / 2f,
            )
        // Area is width times height. With no touchable rects this returns null, and maxByOrNull
        // keeps the first of equally large rects.
        val target = safeRegion.touchableRects().maxByOrNull { it.width * it.height } ?: return null
        val targetCenter =
            ScreenPoint(
                x = (target.left + target.right) / 2f,
                y = (target.top + target.bottom) / 2f,
            )
        // The middle 60% of the target on each axis, e.g. a target spanning 0 to 1000 gives 200 to
        // 800.
        val centralTarget =
            FloatRect(
                left = target.left + target.width * 0.20f,
                top = target.top + target.height * 0.20f,
                right = target.right - target.width * 0.20f,
                bottom = target.bottom - target.height * 0.20f,
            )
        // A center lying on any excluded panel forces a move even when it is inside the central
        // part.
        val overlapsPanel = safeRegion.excluded.any { it.containsPoint(currentCenter) }
        val alreadyReasonable = !overlapsPanel && centralTarget.containsPoint(currentCenter)
        return if (alreadyReasonable) null else AutoCenterPlan(targetCenter)
    }
}
