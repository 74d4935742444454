/*
 * A flat record of yes/no device facts: hardware presence, camera permission, resolvable apps,
 * magnification and accessibility service status, and text-to-speech readiness with Korean voice
 * availability.
 */
package com.zenvabex.accessibility.compatibility

data class CapabilitySignals(
    val cameraPresent: Boolean,
    val cameraPermissionGranted: Boolean,
    val torchPresent: Boolean,
    val dialerResolvable: Boolean,
    val messagingResolvable: Boolean,
    val contactsResolvable: Boolean,
    val kakaoResolvable: Boolean,
    val magnificationSupported: Boolean,
    val accessibilityServiceEnabled: Boolean,
    val ttsEngineReady: Boolean,
    val koreanTtsAvailable: Boolean
)
