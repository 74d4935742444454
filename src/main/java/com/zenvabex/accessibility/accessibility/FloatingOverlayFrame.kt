/*
 * Pairs an overlay size with its position, as published by the controller.
 */
package com.zenvabex.accessibility.accessibility

data class FloatingOverlayFrame(
    val size: FloatingOverlaySize,
    val position: FloatPoint,
)
