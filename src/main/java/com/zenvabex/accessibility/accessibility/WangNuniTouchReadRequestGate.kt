package com.zenvabex.accessibility.accessibility

import com.zenvabex.accessibility.readaloud.TouchReadUnavailableReason

/**
 * Lets a read-button press through only while TalkBack is off and the device is unlocked;
 * otherwise the reason is announced and nothing is read.
 */
internal class WangNuniTouchReadRequestGate(
    private val isTalkBackEnabled: () -> Boolean,
    private val isDeviceLocked: () -> Boolean,
    private val readVisibleScreen: () -> Unit,
    private val announceUnavailable: (TouchReadUnavailableReason) -> Unit,
) {
    fun onReadButton() {
        // The lock is checked first, as the availability owner does.
        when {
            isDeviceLocked() -> announceUnavailable(TouchReadUnavailableReason.DeviceLocked)
            isTalkBackEnabled() -> announceUnavailable(TouchReadUnavailableReason.TouchExploration)
            else -> readVisibleScreen()
        }
    }
}
