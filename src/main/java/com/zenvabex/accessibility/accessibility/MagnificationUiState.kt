/*
 * Immutable magnification UI state; the defaults describe a disabled, disconnected, unmagnified
 * service at scale 1.0 with a NaN center, the same convention MagnificationSnapshot uses for an
 * unknown center.
 */
package com.zenvabex.accessibility.accessibility

data class MagnificationUiState(
    val serviceEnabled: Boolean = false,
    val serviceConnected: Boolean = false,
    val magnified: Boolean = false,
    val scale: Float = 1.0f,
    val centerX: Float = Float.NaN,
    val centerY: Float = Float.NaN,
    val previousAvailable: Boolean = false,
    val isPanning: Boolean = false,
    val processing: Boolean = false,
    val screen: MagnificationScreen = MagnificationScreen.Home,
)
