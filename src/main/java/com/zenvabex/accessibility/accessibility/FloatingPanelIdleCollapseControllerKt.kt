@file:JvmName("FloatingPanelIdleCollapseControllerKt")

package com.zenvabex.accessibility.accessibility

/**
 * Idle time before an expanded panel collapses, counted from expansion or the end of a touch.
 */
const val FLOATING_PANEL_IDLE_COLLAPSE_DELAY_MILLIS = 3_000L
