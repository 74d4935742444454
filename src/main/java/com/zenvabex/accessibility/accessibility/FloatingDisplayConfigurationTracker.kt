/*
 * Remembers the last density dpi and font scale it saw and reports whether a new configuration
 * differs from them.
 */
package com.zenvabex.accessibility.accessibility

internal class FloatingDisplayConfigurationTracker(
    initialDensityDpi: Int,
    initialFontScale: Float
) {
    private var densityDpi = initialDensityDpi
    private var fontScale = initialFontScale

    /**
     * Stores the new pair and returns true only when either value changed; repeating the same pair
     * returns false.
     */
    fun onConfiguration(densityDpi: Int, fontScale: Float): Boolean {
        if (this.densityDpi == densityDpi && this.fontScale == fontScale) {
            return false
        }

        this.densityDpi = densityDpi
        this.fontScale = fontScale
        return true
    }
}
