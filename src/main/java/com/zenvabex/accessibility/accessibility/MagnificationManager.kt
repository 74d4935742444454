/*
 * Adapts the accessibility magnification controller through a port, using modern calls at API 33
 * and above and legacy calls from API N. Below N it reports ServiceUnavailable, or null for
 * bounds. Mutations run inside guarded, so a RuntimeException becomes Failed, and each successful
 * mutation returns a fresh platform snapshot. Observation starts in init and is stopped once by
 * close. The factory at the end picks the port that matches the running SDK.
 */
package com.zenvabex.accessibility.accessibility

import android.accessibilityservice.AccessibilityService
import android.graphics.Region
import android.os.Build

internal class MagnificationManager(
    private val port: MagnificationControllerPort,
    private val sdkInt: Int,
    private val onSnapshotChanged: (MagnificationSnapshot) -> Unit
) : CloseableMagnificationGateway {
    private var closed = false

    init {
        // The observer is registered at construction, so each instance needs close() to unregister
        // it.
        if (sdkInt >= Build.VERSION_CODES.N) {
            port.startObserving(onSnapshotChanged)
        }
    }

    override fun enable(scale: Float): MagnificationResult {
        // Keeps the current center; an unknown center arrives as a NaN pair, which validCenterPair
        // accepts.
        val current = snapshot()
        return setState(scale, current.centerX, current.centerY)
    }

    override fun disable(): MagnificationResult = reset()

    override fun setState(scale: Float, centerX: Float, centerY: Float): MagnificationResult =
        guarded {
            if (sdkInt < Build.VERSION_CODES.N) return@guarded MagnificationResult.ServiceUnavailable
            // Rejects a non-finite scale and a center mixing NaN with a finite value.
            if (!scale.isFinite() || !validCenterPair(centerX, centerY)) return@guarded MagnificationResult.Failed
            // Example: 7 is clamped to 5, and 0.5 is clamped to 1.
            val normalizedScale = scale.coerceIn(MIN_SCALE, MAX_SCALE)
            val success = if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
                port.setStateModern(normalizedScale, centerX, centerY, false)
            } else {
                val scaleApplied = port.setScaleLegacy(normalizedScale, false)
                // On the legacy path a NaN center means scale only, so the result is just whether
                // the scale was applied.
                if (!scaleApplied || !centerX.isFinite() || !centerY.isFinite()) {
                    scaleApplied
                } else {
                    // By this point the scale has already been applied, so a center failure
                    // reports the real platform state instead of plain Failed.
                    val centerApplied = try {
                        port.setCenterLegacy(centerX, centerY, false)
                    } catch (e: RuntimeException) {
                        return@guarded failedWithPlatformSnapshot()
                    }
                    if (!centerApplied) {
                        return@guarded failedWithPlatformSnapshot()
                    }
                    true
                }
            }
            if (success) {
                MagnificationResult.Success(platformSnapshot())
            } else {
                MagnificationResult.Failed
            }
        }

    override fun reset(): MagnificationResult =
        guarded {
            if (sdkInt < Build.VERSION_CODES.N) return@guarded MagnificationResult.ServiceUnavailable
            val success = if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
                port.resetModern()
            } else {
                port.resetLegacy()
            }
            if (success) {
                MagnificationResult.Success(platformSnapshot())
            } else {
                MagnificationResult.Failed
            }
        }

    /**
     * Never lets a RuntimeException escape; it falls back to an unmagnified snapshot with an
     * unknown center.
     */
    override fun snapshot(): MagnificationSnapshot =
        try {
            platformSnapshot()
        } catch (e: RuntimeException) {
            unknownNormalSnapshot()
        }

    override fun centerBounds(scale: Float): MagnificationCenterBounds? =
        if (sdkInt < Build.VERSION_CODES.N || !scale.isFinite() || scale < MIN_SCALE) {
            null
        } else {
            try {
                if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
                    port.centerBoundsModern(scale)
                } else {
                    port.centerBoundsLegacy(scale)
                }
            } catch (e: RuntimeException) {
                null
            }
        }

    override fun close() {
        // Makes repeated calls harmless, so observation is stopped at most once.
        if (closed) return
        closed = true
        if (sdkInt >= Build.VERSION_CODES.N) port.stopObserving()
    }

    private fun platformSnapshot(): MagnificationSnapshot =
        when {
            sdkInt >= Build.VERSION_CODES.TIRAMISU -> port.snapshotModern()
            sdkInt >= Build.VERSION_CODES.N -> port.snapshotLegacy()
            else -> unknownNormalSnapshot()
        }

    /**
     * If reading the state also fails, the result degrades to plain Failed.
     */
    private fun failedWithPlatformSnapshot(): MagnificationResult =
        try {
            MagnificationResult.FailedWithSnapshot(platformSnapshot())
        } catch (e: RuntimeException) {
            MagnificationResult.Failed
        }

    /**
     * Only a RuntimeException is turned into Failed; other throwables propagate to the caller.
     */
    private inline fun guarded(block: () -> MagnificationResult): MagnificationResult =
        try {
            block()
        } catch (e: RuntimeException) {
            MagnificationResult.Failed
        }

    private fun validCenterPair(centerX: Float, centerY: Float): Boolean =
        (centerX.isFinite() && centerY.isFinite()) || (centerX.isNaN() && centerY.isNaN())

    private companion object {
        const val MIN_SCALE = 1.0f
        const val MAX_SCALE = 5.0f
    }
}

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
    // The SDK level is read once and passed in, so the manager's branches match the port chosen
    // here.
    val sdkInt = Build.VERSION.SDK_INT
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

/**
 * At scale s the viewport spans width/s, so the center must stay half that distance from each
 * edge; for example, bounds 0..1080 at scale 2 give halfWidth 270 and x limits of 270..810. An
 * empty region, or bounds that fail isValid, gives null.
 */
internal fun Region.toCenterBounds(scale: Float): MagnificationCenterBounds? {
    if (isEmpty || !scale.isFinite() || scale < 1f) return null
    val bounds = bounds
    val halfWidth = bounds.width() / (2f * scale)
    val halfHeight = bounds.height() / (2f * scale)
    return MagnificationCenterBounds(
        minX = bounds.left + halfWidth,
        minY = bounds.top + halfHeight,
        maxX = bounds.right - halfWidth,
        maxY = bounds.bottom - halfHeight,
    ).takeIf { it.isValid }
}
