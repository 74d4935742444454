/*
 * Pure helpers that map a panel mode to its visible content, target width and next toggle state,
 * plus collapsed button pixel sizes per size setting.
 */
package com.zenvabex.accessibility.accessibility

import com.zenvabex.accessibility.settings.FloatingButtonSize
import kotlin.math.roundToInt

internal fun floatingPanelContentVisibility(mode: FloatingPanelMode): FloatingPanelContentVisibility {
    return if (mode == FloatingPanelMode.Collapsed) {
        FloatingPanelContentVisibility(collapsedButton = true, expandedControls = false)
    } else {
        FloatingPanelContentVisibility(collapsedButton = false, expandedControls = true)
    }
}

internal fun floatingPanelTargetWidth(
    mode: FloatingPanelMode,
    collapsedWidth: Int,
    expandedWidth: Int
): Int {
    return if (mode == FloatingPanelMode.Collapsed) collapsedWidth else expandedWidth
}

/**
 * Any mode other than Expanded toggles to Expanded.
 */
internal fun nextFloatingPanelMode(mode: FloatingPanelMode): FloatingPanelMode =
    if (mode == FloatingPanelMode.Expanded) FloatingPanelMode.Collapsed else FloatingPanelMode.Expanded

internal fun floatingCollapsedImageButtonSize(
    density: Float,
    size: FloatingButtonSize = FloatingButtonSize.LARGE
): FloatingOverlaySize {
    // Every size keeps a 16:9 shape; LARGE at density 2.0 gives 144 x 81 dp, so 288 x 162 px.
    val (widthDp, heightDp) = when (size) {
        FloatingButtonSize.NORMAL -> 128 to 72
        FloatingButtonSize.LARGE -> 144 to 81
        FloatingButtonSize.EXTRA_LARGE -> 160 to 90
    }
    return FloatingOverlaySize(
        width = (widthDp * density).roundToInt(),
        height = (heightDp * density).roundToInt()
    )
}
