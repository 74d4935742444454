/*
 * The results FloatingOverlayRecoveryState.onDetached can return after a detach.
 */
package com.zenvabex.accessibility.accessibility

enum class FloatingOverlayRecoveryAction {
    ReattachDisplayOverlay,
    UseLegacyFallback,
    None,
}
