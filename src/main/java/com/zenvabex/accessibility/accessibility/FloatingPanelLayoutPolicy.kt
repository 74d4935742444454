/*
 * Stacks the controls for large text or when the width is too narrow.
 */
package com.zenvabex.accessibility.accessibility

object FloatingPanelLayoutPolicy {
    private const val LARGE_TEXT_STACK_THRESHOLD = 1.5f

    /**
     * A font scale of 1.5 or more stacks at any width; at scale 1.3, 300 available against 360
     * required also stacks.
     */
    fun resolve(
        fontScale: Float,
        availableWidth: Int,
        requiredHorizontalWidth: Int,
    ): FloatingPanelLayoutDecision =
        FloatingPanelLayoutDecision(
            stackControls = fontScale >= LARGE_TEXT_STACK_THRESHOLD || availableWidth < requiredHorizontalWidth,
        )
}
