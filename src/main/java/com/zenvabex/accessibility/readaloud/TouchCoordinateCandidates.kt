/*
 * Holds a touch's physical point plus an optional logical alternative.
 */
package com.zenvabex.accessibility.readaloud

data class TouchCoordinateCandidates(
    val physical: ScreenPoint,
    val logical: ScreenPoint?,
)
