/*
 * Runs the camera magnifier end to end through MainActivity with a Compose rule. The splash is
 * passed by advancing the Compose clock, a back camera is registered with Robolectric's
 * CameraManager shadow, and the home screen's camera action opens the route. The tests cover the
 * permission flow with its rationale and settings paths, the live view's retry, zoom, torch and
 * freeze controls and their effect on a floating panel attached through the visibility registry,
 * and the camera closing when the app is exited. CameraX works on its own threads and posts to the
 * main looper, so waits poll the UI and idle it between checks.
 */
package com.zenvabex.accessibility.camera

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.util.Size
import android.view.WindowManager
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.zenvabex.accessibility.MainActivity
import com.zenvabex.accessibility.accessibility.FloatingMagnifierVisibilityHandle
import com.zenvabex.accessibility.accessibility.FloatingMagnifierVisibilityRegistry
import com.zenvabex.accessibility.accessibility.FloatingPanelMode
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.StreamConfigurationMapBuilder

/**
 * The camera magnifier's jobs from the app's start. The host has no camera: Robolectric's camera
 * shadows give CameraX a back camera with a flash and a 1x to 4x zoom.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CameraMagnifierJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun passTheSplash() {
        // CameraX is process-wide: one an earlier test started would hold that test's camera.
        ProcessCameraProvider.shutdown().get(10, TimeUnit.SECONDS)
        // Korean is marked available and init success is delivered by hand, because the shadow
        // never reports init on its own.
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN)
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        // The display is given a real size of 1080 by 2340 pixels.
        app.getSystemService(WindowManager::class.java)!!.defaultDisplay.let { display ->
            shadowOf(display).setRealWidth(1080)
            shadowOf(display).setRealHeight(2340)
        }
        // Three seconds on the Compose clock carries the app past the splash, so each test starts
        // on the home screen.
        rule.mainClock.advanceTimeBy(3_000)
    }

    @After
    fun shutDownCameraX() {
        // Shutting down again after the test keeps this test's camera from reaching the next one.
        ProcessCameraProvider.shutdown().get(10, TimeUnit.SECONDS)
    }

    /**
     * Registers camera "0" as a back-facing legacy camera with a flash, a 4x maximum digital zoom
     * and four 4:3 output sizes. CameraX reads these characteristics when it lists the cameras.
     */
    private fun addBackCamera() {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, Size(4032, 3024))
            set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, android.graphics.Rect(0, 0, 4032, 3024))
            set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
            set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f)
            set(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().apply {
                    // Each size is listed in all three formats.
                    listOf(Size(1920, 1440), Size(1280, 960), Size(640, 480), Size(320, 240)).forEach { size ->
                        addOutputSize(ImageFormat.PRIVATE, size)
                        addOutputSize(ImageFormat.YUV_420_888, size)
                        addOutputSize(0x21, size) // BLOB, the JPEG stream
                    }
                }.build(),
            )
        }
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
    }

    private fun openCamera() {
        // The home screen scrolls, so the camera action is scrolled into view before the click.
        rule.onNode(hasScrollAction()).performScrollToNode(hasTestTag("home_action_camera"))
        rule.onNodeWithTag("home_action_camera").performClick()
        // The guidance is spoken; the action runs 400 ms later.
        rule.mainClock.advanceTimeBy(400)
        rule.waitForIdle()
    }

    /**
     * Polls for up to 30 seconds until at least one node matches.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(30_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun answerPermission(rationale: Boolean) {
        // The request must be for the camera permission alone. The rationale flag is set before
        // the denial is delivered, so the app sees it while handling the result.
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, rationale)
        // The deprecated activity callback is called directly with a denial, in the form the
        // system would deliver.
        @Suppress("DEPRECATION")
        rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        rule.waitForIdle()
    }

    @Test
    fun permissionIsAskedThenExplainedThenSentToSettingsAndReadAgainOnResume() {
        addBackCamera()
        openCamera()
        rule.onNodeWithTag("camera_allow").performClick()
        // The first denial comes with a rationale, so the app explains. The second comes without
        // one, which leads to the settings option.
        answerPermission(rationale = true)
        rule.onNodeWithText("카메라 사용이 허용되지 않았습니다.").assertExists()
        rule.onNodeWithTag("camera_allow_again").performClick()
        answerPermission(rationale = false)

        rule.onNodeWithTag("camera_open_settings").performClick()
        // The settings intent targets this app's details page through its package URI.
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.fromParts("package", app.packageName, null), settings.data)
        // Where no settings screen opens, the manual path is shown.
        shadowOf(app).checkActivities(true)
        // With activity checking on, starting the settings intent throws ActivityNotFoundException
        // because nothing resolves it, and the app shows the manual path instead.
        rule.onNodeWithTag("camera_open_settings").performClick()
        rule.onNodeWithText("휴대폰 설정에서\n앱 → 왕눈이 → 권한 → 카메라를 켜주세요.").assertExists()

        // The user allows the camera in the settings and comes back.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Moving to CREATED and back to RESUMED stops and resumes the activity. The freeze control
        // appearing shows that the now-granted permission was read and the live view opened.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor(hasTestTag("camera_freeze"))
    }

    @Test
    fun theLiveViewRetriesAfterAnErrorAndKeepsThePanelCompact() {
        // A stub panel whose mode the camera route changes. Its other calls do nothing.
        val panel = object : FloatingMagnifierVisibilityHandle {
            override var panelMode = FloatingPanelMode.Expanded
            override fun hide() = Unit
            override fun show() = Unit
            override fun release() = Unit
        }
        // The panel is attached before the route opens so the route finds it, and it is detached
        // at the end.
        FloatingMagnifierVisibilityRegistry.instance.attach(panel)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        openCamera()
        // Opening the camera makes the panel compact before any camera exists. Without a camera,
        // the error text follows.
        assertEquals(FloatingPanelMode.CameraCompact, panel.panelMode)
        waitFor(hasText("후면 카메라를 사용할 수 없습니다."))

        addBackCamera()
        // CameraX learns of the new camera on its own threads.
        val cameraX = ProcessCameraProvider.getInstance(app).get()
        // waitForIdle runs inside the poll, so results that CameraX posts to the main looper are
        // processed between checks.
        rule.waitUntil(30_000) { rule.waitForIdle(); cameraX.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) }
        rule.onNodeWithTag("camera_retry").performClick()
        // The 1.0x label marks the live view. At 1x of a 1..4 range, zoom out is disabled and zoom
        // in enabled. The torch is enabled because the camera reports a flash, and OCR stays
        // disabled while live.
        waitFor(hasText("1.0배"))
        rule.onNodeWithTag("camera_zoom_out").assertIsNotEnabled()
        rule.onNodeWithTag("camera_zoom_in").assertIsEnabled()
        rule.onNodeWithTag("camera_torch").assertIsEnabled()
        rule.onNodeWithTag("camera_ocr").assertIsNotEnabled()
        // The host's PreviewView gets no frame (Robolectric has no TextureView), so freezing fails.
        rule.onNodeWithTag("camera_freeze").performClick()
        rule.onNodeWithText("화면을 정지하지 못했습니다. 다시 눌러주세요.").assertExists()

        // Going home sets the panel back to Expanded.
        rule.onNodeWithTag("camera_home").performClick()
        rule.onNodeWithTag("home_action_camera").assertExists()
        assertEquals(FloatingPanelMode.Expanded, panel.panelMode)
        FloatingMagnifierVisibilityRegistry.instance.detach(panel)
    }

    @Test
    fun exitingTheAppReleasesTheCameraWhileTheRouteIsOpen() {
        addBackCamera()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        openCamera()
        waitFor(hasText("1.0배"))
        // single holds because camera "0" is the only one registered.
        val camera = ProcessCameraProvider.getInstance(app).get().availableCameraInfos.single()
        // Camera states are posted to the main looper, which runs only when the test idles it.
        rule.waitUntil(30_000) { rule.waitForIdle(); camera.cameraState.value?.type == CameraState.Type.OPEN }

        // The exit control finishes the activity while the camera is still open.
        rule.onNodeWithContentDescription("왕눈이 끄기").performClick()
        rule.waitForIdle()
        assertTrue(rule.activity.isFinishing)
        // The activity is still resumed, so only the route's exit cleanup can close the camera.
        assertEquals(Lifecycle.State.RESUMED, rule.activity.lifecycle.currentState)
        rule.waitUntil(30_000) { rule.waitForIdle(); camera.cameraState.value?.type == CameraState.Type.CLOSED }
    }
}
