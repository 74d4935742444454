/*
 * Hosts the Compose UI and ties this Activity's lifecycle to shared app-wide registries. On
 * creation it registers a finish callback, marks a fresh launch with the session gate and builds
 * the UI from a start destination taken from the launching intent. Each resume pushes the current
 * service state into the magnification coordinator, and destruction closes the registration.
 */
package com.zenvabex.accessibility

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.zenvabex.accessibility.accessibility.AccessibilityStatusHelper
import com.zenvabex.accessibility.accessibility.MagnificationSessionRegistry
import com.zenvabex.accessibility.accessibility.WangNuniSessionGate
import com.zenvabex.accessibility.exit.WangNuniActivityRegistry
import com.zenvabex.accessibility.navigation.BigEyeApp
import com.zenvabex.accessibility.navigation.wangNuniStartDestination
import com.zenvabex.accessibility.ui.theme.BigEyeTheme

class MainActivity : ComponentActivity() {
    /**
     * Set in onCreate and closed in onDestroy, so it is null before creation and after
     * destruction.
     */
    private var activityRegistration: AutoCloseable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The registry can finish this Activity through the callback; the returned registration
        // removes it.
        activityRegistration = WangNuniActivityRegistry.instance.register { finish() }
        // A recreated Activity receives a non-null bundle, so only a fresh start is marked as a
        // launch.
        if (savedInstanceState == null) WangNuniSessionGate(this).markLaunched()
        setContent {
            BigEyeTheme {
                BigEyeApp(startDestination = wangNuniStartDestination(intent))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val coordinator = MagnificationSessionRegistry.instance.coordinator
        // This runs on every resume, so a service state changed while the Activity was in the
        // background is picked up before refresh() runs.
        coordinator.refreshServiceStatus(
            AccessibilityStatusHelper.isBigEyeAccessibilityServiceEnabled(this),
        )
        coordinator.refresh()
    }

    override fun onDestroy() {
        // Closing before super.onDestroy() stops the registry from calling finish() on a destroyed
        // Activity.
        activityRegistration?.close()
        activityRegistration = null
        super.onDestroy()
    }
}
