/*
 * Two flags: whether the collapsed button and the expanded controls are shown.
 */
package com.zenvabex.accessibility.accessibility

data class FloatingPanelContentVisibility(
    val collapsedButton: Boolean,
    val expandedControls: Boolean,
)
