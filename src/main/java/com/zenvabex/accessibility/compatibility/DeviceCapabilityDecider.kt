/*
 * Turns raw CapabilitySignals into a DeviceCapabilities record with one CapabilityState per
 * feature. Camera, magnification and Korean TTS go through ordered checks where the first failing
 * signal decides the state; the other features are only AVAILABLE or UNSUPPORTED.
 */
package com.zenvabex.accessibility.compatibility

object DeviceCapabilityDecider {
    fun evaluate(signals: CapabilitySignals): DeviceCapabilities = DeviceCapabilities(
        camera = when {
            // Presence is checked before permission, so a device with no camera reports
            // UNSUPPORTED even if permission was granted.
            !signals.cameraPresent -> CapabilityState.UNSUPPORTED
            !signals.cameraPermissionGranted -> CapabilityState.SETUP_REQUIRED
            else -> CapabilityState.AVAILABLE
        },
        torch = availableWhen(signals.cameraPresent && signals.torchPresent),
        dialer = availableWhen(signals.dialerResolvable),
        messaging = availableWhen(signals.messagingResolvable),
        contacts = availableWhen(signals.contactsResolvable),
        kakaoTalk = availableWhen(signals.kakaoResolvable),
        magnification = when {
            !signals.magnificationSupported -> CapabilityState.UNSUPPORTED
            !signals.accessibilityServiceEnabled -> CapabilityState.SETUP_REQUIRED
            else -> CapabilityState.AVAILABLE
        },
        koreanTts = when {
            // An engine that isn't ready outranks a missing Korean voice: if both are false, the
            // result is TEMPORARILY_UNAVAILABLE.
            !signals.ttsEngineReady -> CapabilityState.TEMPORARILY_UNAVAILABLE
            !signals.koreanTtsAvailable -> CapabilityState.SETUP_REQUIRED
            else -> CapabilityState.AVAILABLE
        },
    )

    private fun availableWhen(available: Boolean): CapabilityState =
        if (available) CapabilityState.AVAILABLE else CapabilityState.UNSUPPORTED
}
