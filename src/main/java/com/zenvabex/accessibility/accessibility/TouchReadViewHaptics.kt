/*
 * Haptic feedback hooks for touch reading, each returning a Boolean result.
 */
package com.zenvabex.accessibility.accessibility

interface TouchReadViewHaptics {
    fun performShortHaptic(): Boolean
    fun performLongHaptic(): Boolean
}
