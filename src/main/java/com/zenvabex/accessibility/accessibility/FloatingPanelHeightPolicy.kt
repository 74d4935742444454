/*
 * Splits the safe height into the fixed part and a content viewport capped by the space that
 * remains.
 */
package com.zenvabex.accessibility.accessibility

object FloatingPanelHeightPolicy {
    fun resolve(
        safeHeight: Int,
        fixedHeight: Int,
        contentHeight: Int,
    ): FloatingPanelHeightDecision {
        // With safeHeight 800, fixedHeight 120 and contentHeight 900, available is 680, the
        // viewport 680, the window 800, and scrolling is required; content 300 gives a window of
        // 420 with no scrolling.
        val available = (safeHeight - fixedHeight).coerceAtLeast(0)
        val viewport = minOf(contentHeight.coerceAtLeast(0), available)
        return FloatingPanelHeightDecision(
            windowHeight = (fixedHeight + viewport).coerceAtMost(safeHeight.coerceAtLeast(0)),
            viewportHeight = viewport,
            scrollRequired = contentHeight > available,
        )
    }
}
