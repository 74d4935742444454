package com.zenvabex.accessibility.accessibility

public interface MagnificationGateway {
    public fun snapshot(): MagnificationSnapshot
    /**
     * Null means the gateway cannot report valid center limits.
     */
    public fun centerBounds(scale: Float): MagnificationCenterBounds? = null
    public fun enable(scale: Float): MagnificationResult
    public fun disable(): MagnificationResult

    // By default only a scale change without an explicit center (both NaN) is supported.
    public fun setState(scale: Float, centerX: Float, centerY: Float): MagnificationResult =
        if (centerX.isNaN() && centerY.isNaN()) enable(scale) else MagnificationResult.Failed

    /**
     * Unless overridden, reset is the same as disabling magnification.
     */
    public fun reset(): MagnificationResult = disable()
}
