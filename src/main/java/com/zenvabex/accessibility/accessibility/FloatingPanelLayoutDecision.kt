/*
 * What FloatingPanelLayoutPolicy returns: whether the panel's controls stack.
 */
package com.zenvabex.accessibility.accessibility

data class FloatingPanelLayoutDecision(
    val stackControls: Boolean,
)
