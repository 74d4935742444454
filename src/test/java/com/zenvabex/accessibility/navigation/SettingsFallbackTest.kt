/*
 * The test passes openAccessibilitySettings an API level, a component string, and a lambda that
 * records each request and reports whether it opened. This checks which settings screens are
 * tried, and in what order, for each level.
 */
package com.zenvabex.accessibility.navigation

import android.os.Build
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsFallbackTest {
    @Test
    fun theServiceDetailsComeFirstThenTheGeneralScreen() {
        val tried = mutableListOf<AccessibilitySettingsRequest>()
        // On O, the component's details screen is tried first. Because the lambda returns false,
        // the general screen follows, and the call returns false when both fail.
        assertFalse(openAccessibilitySettings(Build.VERSION_CODES.O, "pkg/Service") { tried += it; false })
        assertEquals(
            listOf(
                AccessibilitySettingsRequest(Settings.ACTION_ACCESSIBILITY_DETAILS_SETTINGS, "pkg/Service"),
                AccessibilitySettingsRequest(Settings.ACTION_ACCESSIBILITY_SETTINGS),
            ),
            tried,
        )
        tried.clear()
        // On N_MR1, only the general screen is tried, and the lambda's true becomes the result.
        assertTrue(openAccessibilitySettings(Build.VERSION_CODES.N_MR1, "pkg/Service") { tried += it; true })
        assertEquals(listOf(AccessibilitySettingsRequest(Settings.ACTION_ACCESSIBILITY_SETTINGS)), tried)
    }
}
