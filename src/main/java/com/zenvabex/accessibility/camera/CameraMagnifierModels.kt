/*
 * Zoom stepping and display helpers: each step multiplies or divides the ratio by 1.5 and clamps
 * it to the normalized range, and labels fall back to 1.0 for invalid ratios.
 */
package com.zenvabex.accessibility.camera

import java.util.Locale

private const val DEFAULT_ZOOM = 1f
private const val ZOOM_STEP = 1.5f

fun CameraMode.freezeSucceeded(): CameraMode = CameraMode.Frozen

fun CameraMode.resume(): CameraMode = CameraMode.Live

fun nextZoomIn(current: Float, min: Float, max: Float): Float {
    val normalized = CameraZoom.normalized(min, max, current)
    return (normalized.current * ZOOM_STEP)
        .coerceIn(normalized.min, normalized.max)
}

fun nextZoomOut(current: Float, min: Float, max: Float): Float {
    val normalized = CameraZoom.normalized(min, max, current)
    // Example: stepping out from 1.2 gives 0.8, which is clamped to a minimum of 1.
    return (normalized.current / ZOOM_STEP)
        .coerceIn(normalized.min, normalized.max)
}

fun formatZoom(zoom: Float): String {
    // NaN, infinite, zero and negative ratios are shown as the default.
    val safeZoom = zoom.takeIf { it.isFinite() && it > 0f } ?: DEFAULT_ZOOM
    return String.format(Locale.KOREA, "%.1f배", safeZoom)
}
