/*
 * Implements the highlight port so that show and hide do nothing.
 */
package com.zenvabex.accessibility.readaloud

object NoOpTouchReadHighlight : TouchReadHighlightPort {
    override fun show(bounds: ScreenRect) = Unit

    override fun hide() = Unit
}
