/*
 * Possible states of a capability: usable, needs setup, temporarily blocked, or unsupported.
 */
package com.zenvabex.accessibility.compatibility

enum class CapabilityState {
    AVAILABLE,
    SETUP_REQUIRED,
    TEMPORARILY_UNAVAILABLE,
    UNSUPPORTED
}
