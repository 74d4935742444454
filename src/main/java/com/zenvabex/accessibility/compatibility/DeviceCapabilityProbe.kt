/*
 * Builds the signals for DeviceCapabilityDecider. Hardware and app-resolution facts come from the
 * injected CapabilityPlatform, while camera permission, magnification, accessibility service and
 * TTS state are supplied by the caller, since the platform is not asked for them.
 */
package com.zenvabex.accessibility.compatibility

class DeviceCapabilityProbe(
    private val platform: CapabilityPlatform,
) {
    /**
     * Nothing is cached: each call queries the platform again and returns a freshly decided
     * DeviceCapabilities.
     */
    fun evaluate(
        cameraPermissionGranted: Boolean,
        magnificationSupported: Boolean,
        accessibilityServiceEnabled: Boolean,
        ttsEngineReady: Boolean,
        koreanTtsAvailable: Boolean,
    ): DeviceCapabilities = DeviceCapabilityDecider.evaluate(
        CapabilitySignals(
            cameraPresent = platform.hasCamera(),
            cameraPermissionGranted = cameraPermissionGranted,
            torchPresent = platform.hasTorch(),
            dialerResolvable = platform.canOpenDialer(),
            messagingResolvable = platform.canOpenMessaging(),
            contactsResolvable = platform.canOpenContacts(),
            kakaoResolvable = platform.canOpenKakaoTalk(),
            magnificationSupported = magnificationSupported,
            accessibilityServiceEnabled = accessibilityServiceEnabled,
            ttsEngineReady = ttsEngineReady,
            koreanTtsAvailable = koreanTtsAvailable,
        ),
    )
}
