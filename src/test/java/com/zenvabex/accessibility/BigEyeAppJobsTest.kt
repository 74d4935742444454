/*
 * Drives MainActivity under Robolectric through the splash, Home and each feature. Each test
 * checks what the shadow TTS engine spoke, which activities were started and what the settings
 * repository stored. Before each test the Korean voice is made available and the last TTS instance
 * is told its init succeeded. After each test the shared repository is reset. The helpers move the
 * Compose test clock past the splash and past the delay between a tap's guidance and its action,
 * and scroll a tagged node into view before clicking it.
 */
package com.zenvabex.accessibility

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.ContactsContract
import android.provider.Settings
import android.speech.tts.TextToSpeech
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.zenvabex.accessibility.accessibility.BigEyeAccessibilityService
import com.zenvabex.accessibility.document.DocumentSessionStore
import com.zenvabex.accessibility.document.readableDocument
import com.zenvabex.accessibility.host.HostAndroidKeyStore
import com.zenvabex.accessibility.settings.BigEyeSettingsProvider
import com.zenvabex.accessibility.settings.GuardianSettingsRoute
import com.zenvabex.accessibility.settings.SettingsDefaults
import com.zenvabex.accessibility.settings.SettingsRepository
import com.zenvabex.accessibility.ui.theme.BigEyeTheme
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

/** Each job of the app shell, run from MainActivity as a user would. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class BigEyeAppJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The repository comes from the same provider and application context the app uses, so the
     * test reads and changes the settings the screens observe.
     */
    private val settings = BigEyeSettingsProvider.repository(app)
    private lateinit var tts: ShadowTextToSpeech

    @Before
    fun readyTheSpeech() {
        // The platform's TTS service reports the Korean engine ready.
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN)
        // This works only because the rule has already launched the activity, which makes the
        // app's engine the last TextToSpeech created.
        tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
    }

    /** The settings are stored for the process, so each test starts from the defaults. */
    @After
    fun resetSettings() = runBlocking { settings.reset() }

    /**
     * first() takes a single emission of the settings flow, blocking the test thread until that
     * emission arrives.
     */
    private fun stored() = runBlocking { settings.settings.first() }

    private fun toHome() {
        // Moves the test clock 3000 ms, which has to cover the splash wait. The magnification
        // tile's presence then proves that Home is showing.
        rule.mainClock.advanceTimeBy(3_000)
        rule.onNodeWithTag("home_action_magnification").assertExists()
    }

    /**
     * onNode requires exactly one scrollable node on screen. An off-screen tag is scrolled into
     * view before any click or existence check.
     */
    private fun scrollTo(tag: String) = rule.onNode(hasScrollAction()).performScrollToNode(hasTestTag(tag))

    private fun tap(tag: String) {
        scrollTo(tag)
        rule.onNodeWithTag(tag).performClick()
    }

    /** A tap speaks its guidance; the action runs 400 ms later. */
    private fun tapAndWait(tag: String, guidance: String) {
        tap(tag)
        // The guidance is checked before the clock moves. This shows the text is spoken at tap
        // time, not when the action runs.
        assertEquals(guidance, tts.lastSpokenText)
        rule.mainClock.advanceTimeBy(400)
        // waitForIdle lets the recomposition and any intents started by the action settle before
        // the caller asserts.
        rule.waitForIdle()
    }

    @Test
    fun theLauncherOpensTheSplashThenHomeAndMarksTheLaunch() {
        rule.onNodeWithTag("splash_screen").assertExists()
        rule.onNodeWithText("크게 보고, 쉽게 듣는 도우미").assertExists()
        // Passing true as the default means a missing key would fail the check. The launch must
        // therefore have stored an explicit false.
        assertFalse(app.getSharedPreferences("wangnuni_session", Context.MODE_PRIVATE).getBoolean("wangnuni_user_exited", true))
        toHome()
        rule.onNodeWithTag("splash_screen").assertDoesNotExist()
        // The icon is looked up in the unmerged tree, where the tags of nodes inside a merged
        // parent are still visible.
        rule.onNodeWithTag("kakao_generic_icon", useUnmergedTree = true).assertExists()

        // Back from Home leaves the app instead of showing the splash again.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(rule.activity.isFinishing)
    }

    @Test
    fun homeFollowsTheSettingsAndANewerTapReplacesThePendingOne() {
        toHome()
        runBlocking {
            // The tiles are turned off through the repository rather than the UI, which checks
            // that Home follows the stored settings.
            settings.setShowKakao(false)
            settings.setShowCamera(false)
        }
        rule.waitForIdle()
        rule.onNodeWithTag("home_action_kakao").assertDoesNotExist()
        rule.onNodeWithTag("home_action_camera").assertDoesNotExist()

        // Only 200 ms pass before the next tap, less than the 400 ms delay. The contacts tap
        // therefore replaces the pending phone action: both guidances are spoken, but only the
        // contacts intent starts, and no second activity is queued.
        tap("home_action_phone")
        rule.mainClock.advanceTimeBy(200)
        tapAndWait("home_action_contacts", "연락처를 엽니다")
        assertEquals(listOf("전화를 엽니다", "연락처를 엽니다"), tts.spokenTextList)
        assertEquals(ContactsContract.Contacts.CONTENT_URI, shadowOf(app).nextStartedActivity.data)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun theMagnifierLeadsToSetupWhileTheServiceIsOff() {
        toHome()
        tapAndWait("home_action_magnification", "화면을 크게 보여 드릴게요")
        rule.onNodeWithText("화면 확대 기능을\n한 번만 켜주세요").assertExists()

        // While the service is off, the button opens the accessibility details screen for this one
        // service, naming it by its flattened component name.
        rule.onNodeWithText("화면 확대 기능 켜기").performClick()
        val details = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_ACCESSIBILITY_DETAILS_SETTINGS, details.action)
        assertEquals(
            "com.zenvabex.accessibility/com.zenvabex.accessibility.accessibility.BigEyeAccessibilityService",
            details.getStringExtra(Intent.EXTRA_COMPONENT_NAME),
        )

        // No settings screen can be opened: the manual path is shown.
        shadowOf(app).checkActivities(true)
        // With checkActivities(true), the shadow refuses intents that no activity resolves. This
        // second tap therefore cannot open settings, and the manual-path text appears.
        rule.onNodeWithText("화면 확대 기능 켜기").performClick()
        rule.onNodeWithText("설정 화면을 열 수 없습니다.").assertExists()
        rule.onNodeWithText("나중에 하기").performClick()
        rule.onNodeWithTag("home_action_magnification").assertExists()

        // Once the user turns the service on and the system connects it, setup gives way to Home.
        tapAndWait("home_action_magnification", "화면을 크게 보여 드릴게요")
        rule.onNodeWithText("화면 확대 기능을\n한 번만 켜주세요").assertExists()
        // onServiceConnected is called by reflection, as the system would call it. Setup then
        // gives way to Home with no further tap.
        val service = Robolectric.buildService(BigEyeAccessibilityService::class.java).create()
        ReflectionHelpers.callInstanceMethod<Any>(service.get(), "onServiceConnected")
        rule.onNodeWithTag("home_action_magnification").assertExists()
        // Destroying the service keeps it from outliving this test.
        service.destroy()
    }

    @Test
    fun appsOpenAndAMissingKakaoTalkIsExplained() {
        toHome()
        tapAndWait("home_action_phone", "전화를 엽니다")
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).nextStartedActivity.action)

        tapAndWait("home_action_kakao", "카카오톡을 엽니다")
        // The host has no package for the app behind the home_action_kakao tile. The tap therefore
        // shows the not-installed message instead of starting an activity.
        rule.onNodeWithText("카카오톡이 설치되어 있지 않습니다").assertExists()
        rule.onNodeWithText("처음 화면으로").performClick()
        rule.onNodeWithTag("home_action_kakao").assertExists()
    }

    /** The saved-documents store opens its folders through android.system.Os, as on a device. */
    @Test
    fun guardianSettingsFromHomeAreStoredAndTurningHistoryOffClearsTheSavedDocuments() {
        HostAndroidKeyStore.install()
        // A document is saved in a seeded session so the history switch later has something to
        // clear. use closes the store afterwards.
        DocumentSessionStore(app).use { store ->
            store.startTemporarySession("seed")
            store.save(readableDocument("letter", "A saved letter."), "seed")
        }
        toHome()
        tapAndWait("home_action_guardian", "보호자 설정을 엽니다")
        tap("guardian_show_kakao")
        // The setting is written asynchronously. The test polls the repository for up to 5 s and
        // idles Compose before each check.
        rule.waitUntil(5_000) { rule.waitForIdle(); !stored().showKakao }

        tap("guardian_reader_history")
        rule.waitUntil(5_000) { rule.waitForIdle(); !stored().readerHistoryEnabled }
        // A freshly opened store reads back an empty list, so the switch cleared the stored
        // documents themselves.
        assertEquals(emptyList<Any>(), DocumentSessionStore(app).use { it.savedDocuments() })

        tap("guardian_reset")
        // The reset button must bring every stored setting back to SettingsDefaults.userSettings.
        rule.waitUntil(5_000) { rule.waitForIdle(); stored() == SettingsDefaults.userSettings }
    }

    @Test
    fun aFailedClearingKeepsHistoryOnAndShowsTheError() {
        rule.runOnUiThread {
            // Replaces the activity content with only the guardian route. Its clear-history
            // callback throws, standing for a failed deletion.
            rule.activity.setContent {
                BigEyeTheme {
                    GuardianSettingsRoute(repository = settings, onReturnHome = {}, onClearDocumentHistory = {
                        throw IOException("disk full")
                    })
                }
            }
        }
        tap("guardian_reader_history")
        // scrollTo fails if guardian_error does not exist, so this also asserts that the error is
        // shown. The next line asserts that history stayed on.
        scrollTo("guardian_error")
        assertTrue(stored().readerHistoryEnabled)
    }

    /** DataStore reports a failed write as an IOException; the retry message shows instead. */
    @Test
    fun aFailedSaveKeepsTheSettingAndShowsTheRetryMessage() {
        // Kotlin delegation forwards every member to the real repository except setShowKakao,
        // which throws the same way DataStore reports a failed write.
        val failing = object : SettingsRepository by settings {
            override suspend fun setShowKakao(value: Boolean) = throw IOException("disk full")
        }
        rule.runOnUiThread {
            rule.activity.setContent { BigEyeTheme { GuardianSettingsRoute(repository = failing, onReturnHome = {}) } }
        }
        tap("guardian_show_kakao")
        scrollTo("guardian_error")
        // showKakao is still true because the failing write never reached storage.
        assertTrue(stored().showKakao)
    }

    @Test
    fun exitSpeaksThenCleansUpAndGoesToTheLauncher() {
        toHome()
        rule.onNodeWithContentDescription("왕눈이 끄기").performClick()
        assertEquals("왕눈이를 끕니다", tts.lastSpokenText)

        // The engine finishes the announcement.
        shadowOf(Looper.getMainLooper()).idle()
        // The looper idle above lets the shadow engine finish the announcement. Only after that
        // does the activity finish, the home launcher start, the exit flag become true and the
        // engine shut down.
        rule.waitForIdle()
        assertTrue(rule.activity.isFinishing)
        assertTrue(shadowOf(app).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
        // The default false means only an explicitly stored true passes this check.
        assertTrue(app.getSharedPreferences("wangnuni_session", Context.MODE_PRIVATE).getBoolean("wangnuni_user_exited", false))
        assertTrue(tts.isShutdown)
    }
}
