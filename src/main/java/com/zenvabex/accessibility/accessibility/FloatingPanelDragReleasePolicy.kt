/*
 * snapToEdge is a constant false; in move, false clamps the position instead of snapping it.
 */
package com.zenvabex.accessibility.accessibility

object FloatingPanelDragReleasePolicy {
    const val snapToEdge = false
}
