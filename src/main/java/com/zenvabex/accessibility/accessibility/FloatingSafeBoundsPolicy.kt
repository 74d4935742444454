/*
 * Works out the area the overlay may use: the display bounds shrunk by insets, then cut down to
 * the visible frame when one is given. Each inset edge is kept from passing the display's opposite
 * edge. In the intersection, right and bottom are held at or above left and top, so frames that do
 * not overlap give a zero-size rectangle.
 */
package com.zenvabex.accessibility.accessibility

import kotlin.math.max
import kotlin.math.min

internal object FloatingSafeBoundsPolicy {
    fun resolve(
        displayBounds: FloatRect,
        insets: FloatInsets,
        visibleFrame: FloatRect? = null,
    ): FloatRect {
        val insetBounds =
            FloatRect(
                left = (displayBounds.left + insets.left).coerceAtMost(displayBounds.right),
                top = (displayBounds.top + insets.top).coerceAtMost(displayBounds.bottom),
                right = (displayBounds.right - insets.right).coerceAtLeast(displayBounds.left),
                bottom = (displayBounds.bottom - insets.bottom).coerceAtLeast(displayBounds.top),
            )
        if (visibleFrame == null) return insetBounds
        val intersectedLeft = max(insetBounds.left, visibleFrame.left)
        val intersectedTop = max(insetBounds.top, visibleFrame.top)
        // With inset right 1000 and a visible frame starting at left 1200, left becomes 1200 and
        // right is raised from 1000 to 1200, giving zero width.
        return FloatRect(
            left = intersectedLeft,
            top = intersectedTop,
            right = min(insetBounds.right, visibleFrame.right).coerceAtLeast(intersectedLeft),
            bottom = min(insetBounds.bottom, visibleFrame.bottom).coerceAtLeast(intersectedTop),
        )
    }
}
