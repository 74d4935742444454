/*
 * Magnification operations in two forms: Modern sets scale and center in one call, and Legacy sets
 * them in separate calls. Boolean results report whether the controller accepted the request.
 */
package com.zenvabex.accessibility.accessibility

interface MagnificationControllerPort {
    fun startObserving(onChanged: (MagnificationSnapshot) -> Unit)
    fun stopObserving()

    fun setStateModern(scale: Float, centerX: Float, centerY: Float, animate: Boolean): Boolean
    fun setScaleLegacy(scale: Float, animate: Boolean): Boolean
    fun setCenterLegacy(centerX: Float, centerY: Float, animate: Boolean): Boolean

    fun resetModern(): Boolean
    fun resetLegacy(): Boolean

    fun snapshotModern(): MagnificationSnapshot
    fun snapshotLegacy(): MagnificationSnapshot

    fun centerBoundsModern(scale: Float): MagnificationCenterBounds?
    fun centerBoundsLegacy(scale: Float): MagnificationCenterBounds?
}
