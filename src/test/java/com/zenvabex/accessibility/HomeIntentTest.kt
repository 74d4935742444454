/*
 * Launches MainActivity with the intent from createWangNuniHomeIntent and checks that it opens
 * straight onto the home screen, with no splash node and the magnification action present.
 */
package com.zenvabex.accessibility

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zenvabex.accessibility.navigation.createWangNuniHomeIntent
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeIntentTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun theFloatingPanelsHomeIntentSkipsTheSplash() {
        // The empty Compose rule finds the content of whatever activity the scenario launches, and
        // use closes the scenario when the checks end.
        ActivityScenario.launch<MainActivity>(createWangNuniHomeIntent(ApplicationProvider.getApplicationContext())).use {
            rule.onNodeWithTag("splash_screen").assertDoesNotExist()
            rule.onNodeWithTag("home_action_magnification").assertExists()
        }
    }
}
