package com.zenvabex.accessibility.accessibility

import android.accessibilityservice.AccessibilityService
import android.graphics.Region
import android.os.Build

/**
 * NaN centers stand for an unknown center, and scale 1 with magnified false is the plain
 * unmagnified state.
 */
internal fun unknownNormalSnapshot(): MagnificationSnapshot = MagnificationSnapshot(
    magnified = false,
    scale = 1f,
    centerX = Float.NaN,
    centerY = Float.NaN,
)

internal fun createMagnificationManager(
    controller: AccessibilityService.MagnificationController,
    onSnapshotChanged: (MagnificationSnapshot) -> Unit,
): MagnificationManager {
    val sdkInt = Build.VERSION.SDK_INT
    // Android 13 (API 33, TIRAMISU) and later use the Api33 port; older releases use the legacy
    // port.
    val port = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        Api33MagnificationControllerPort(controller)
    } else {
        LegacyMagnificationControllerPort(controller)
    }
    return MagnificationManager(
        port = port,
        sdkInt = sdkInt,
        onSnapshotChanged = onSnapshotChanged,
    )
}

internal fun Region.toCenterBounds(scale: Float): MagnificationCenterBounds? {
    // An empty region or a non-finite or below-1 scale gives null instead of inverted bounds.
    if (isEmpty || !scale.isFinite() || scale < 1f) return null
    val bounds = bounds
    // At scale 3 a 1080 px wide region gives halfWidth 180, so the center may run from left+180 to
    // right-180.
    val halfWidth = bounds.width() / (2f * scale)
    val halfHeight = bounds.height() / (2f * scale)
    return MagnificationCenterBounds(
        minX = bounds.left + halfWidth,
        minY = bounds.top + halfHeight,
        maxX = bounds.right - halfWidth,
        maxY = bounds.bottom - halfHeight,
    ).takeIf { it.isValid }
}
