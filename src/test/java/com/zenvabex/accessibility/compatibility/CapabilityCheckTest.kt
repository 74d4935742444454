/*
 * Checks the capability probe against the package manager shadow. System features and a registered
 * dialer activity set what the device offers, while the caller passes the permission,
 * magnification, service and TTS states. Each capability maps to one of four states. The second
 * evaluation flips the flags and the camera feature to check the opposite outcomes.
 */
package com.zenvabex.accessibility.compatibility

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CapabilityCheckTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val packageManager = shadowOf(context.packageManager)

    @Test
    fun eachCapabilityIsAnsweredFromTheDeviceAndTheCallersStates() {
        packageManager.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        packageManager.setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false)
        val dialer = ComponentName("com.android.dialer", "com.android.dialer.Dial")
        // An activity that answers ACTION_DIAL in the default category makes the dialer AVAILABLE.
        // Nothing is registered for messaging, contacts or KakaoTalk, so those come out
        // UNSUPPORTED.
        packageManager.addActivityIfNotPresent(dialer)
        packageManager.addIntentFilterForActivity(
            dialer,
            IntentFilter(Intent.ACTION_DIAL).apply { addCategory(Intent.CATEGORY_DEFAULT) },
        )
        val probe = DeviceCapabilityProbe(AndroidCapabilityPlatform(context))

        val capabilities = probe.evaluate(
            cameraPermissionGranted = false,
            magnificationSupported = true,
            accessibilityServiceEnabled = false,
            ttsEngineReady = true,
            koreanTtsAvailable = false,
        )
        // A camera without permission gives SETUP_REQUIRED, no flash feature makes the torch
        // UNSUPPORTED, supported magnification with the service off gives SETUP_REQUIRED, and a
        // ready engine without Korean gives SETUP_REQUIRED.
        assertEquals(
            DeviceCapabilities(
                camera = CapabilityState.SETUP_REQUIRED,
                torch = CapabilityState.UNSUPPORTED,
                dialer = CapabilityState.AVAILABLE,
                messaging = CapabilityState.UNSUPPORTED,
                contacts = CapabilityState.UNSUPPORTED,
                kakaoTalk = CapabilityState.UNSUPPORTED,
                magnification = CapabilityState.SETUP_REQUIRED,
                koreanTts = CapabilityState.SETUP_REQUIRED,
            ),
            capabilities,
        )

        packageManager.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false)
        val later = probe.evaluate(
            cameraPermissionGranted = true,
            magnificationSupported = false,
            accessibilityServiceEnabled = true,
            ttsEngineReady = false,
            koreanTtsAvailable = true,
        )
        // With no camera feature, the camera is UNSUPPORTED despite the granted permission.
        // Unsupported magnification wins over an enabled service, and Korean with an engine that
        // is not ready is TEMPORARILY_UNAVAILABLE.
        assertEquals(CapabilityState.UNSUPPORTED, later.camera)
        assertEquals(CapabilityState.UNSUPPORTED, later.magnification)
        assertEquals(CapabilityState.TEMPORARILY_UNAVAILABLE, later.koreanTts)
    }
}
