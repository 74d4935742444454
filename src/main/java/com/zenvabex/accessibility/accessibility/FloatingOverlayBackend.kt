/*
 * The two overlay hosts FloatingOverlayBackendPolicy chooses between.
 */
package com.zenvabex.accessibility.accessibility

enum class FloatingOverlayBackend {
    DisplayAttached,
    LegacyWindow,
}
