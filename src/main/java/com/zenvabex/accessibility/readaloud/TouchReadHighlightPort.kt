/*
 * Shows a highlight over given screen bounds, or hides it.
 */
package com.zenvabex.accessibility.readaloud

interface TouchReadHighlightPort {
    fun show(bounds: ScreenRect)

    fun hide()
}
