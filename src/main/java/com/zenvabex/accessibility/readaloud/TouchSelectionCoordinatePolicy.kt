/*
 * Fixes node bounds to physical screen space and builds coordinate candidates from the physical
 * point alone, second slot null.
 */
package com.zenvabex.accessibility.readaloud

internal object TouchSelectionCoordinatePolicy {
    val nodeBoundsSpace: NodeBoundsSpace = NodeBoundsSpace.PhysicalScreen

    fun forGetBoundsInScreen(physical: ScreenPoint): TouchCoordinateCandidates =
        TouchCoordinateCandidates(physical, null)
}
