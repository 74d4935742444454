/*
 * Holds a zoom range and level; zoom steps are allowed only in CameraMode.Live, with min below max
 * and current not already at that end.
 */
package com.zenvabex.accessibility.camera

data class CameraZoom(
    val min: Float,
    val max: Float,
    val current: Float
) {
    val canZoomIn: Boolean get() = min < max && current < max
    val canZoomOut: Boolean get() = min < max && current > min
    fun canZoomIn(mode: CameraMode): Boolean = mode == CameraMode.Live && canZoomIn
    fun canZoomOut(mode: CameraMode): Boolean = mode == CameraMode.Live && canZoomOut

    companion object {
        /**
         * A bad min falls back to 1 and a bad max to min; for example (0, 5, 9) gives (1, 5, 5).
         */
        fun normalized(min: Float, max: Float, current: Float): CameraZoom {
            val safeMin = if (min.isFinite() && min > 0f) min else 1f
            val safeMax = if (max.isFinite() && max >= safeMin) max else safeMin
            val safeCurrent = if (current.isFinite()) current.coerceIn(safeMin, safeMax) else safeMin
            return CameraZoom(safeMin, safeMax, safeCurrent)
        }
    }
}
