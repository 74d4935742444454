/*
 * What FloatingPanelHeightPolicy.resolve returns: window and viewport heights plus a scroll flag.
 */
package com.zenvabex.accessibility.accessibility

data class FloatingPanelHeightDecision(
    val windowHeight: Int,
    val viewportHeight: Int,
    val scrollRequired: Boolean,
)
