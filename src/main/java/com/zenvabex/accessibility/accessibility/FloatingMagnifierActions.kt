/*
 * Operations the floating magnifier UI can request; only setScale, undo, reset and pan must be
 * implemented, and the rest default to doing nothing.
 */
package com.zenvabex.accessibility.accessibility

interface FloatingMagnifierActions {
    fun setScale(scale: Float)

    fun undo()

    fun reset()

    fun pan(direction: PanDirection)

    fun home(): Unit = Unit

    fun zoomIn(): Unit = Unit

    fun zoomOut(): Unit = Unit

    /**
     * The default reports that no pan was begun.
     */
    fun beginPan(pointerId: Int, point: FloatPoint): Boolean = false

    fun updatePan(pointerId: Int, point: FloatPoint): Unit = Unit

    fun endPan(pointerId: Int, point: FloatPoint): Unit = Unit

    fun cancelPan(): Unit = Unit

    fun onTouchRead(): Unit = Unit
}
