/*
 * Runs the real BigEyeAccessibilityService under Robolectric and connects it as the system would.
 * It calls onServiceConnected reflectively and completes text-to-speech initialisation. Tests then
 * click tagged views on the floating panel and dispatch synthetic touch events to it. Results are
 * read from three places: magnification state from the coordinator held by the shared
 * MagnificationSessionRegistry, speech from the last shadow TextToSpeech, and overlays from the
 * shadow window manager's views. Full-screen magnification is served by
 * ShadowFullScreenMagnificationController. After each test the service is destroyed, the session
 * gate is marked launched and the settings are reset, so that no test inherits another's state.
 */
package com.zenvabex.accessibility.accessibility

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ResolveInfo
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager
import com.zenvabex.accessibility.MainActivity
import com.zenvabex.accessibility.R
import com.zenvabex.accessibility.readaloud.MessageSpeechRate
import com.zenvabex.accessibility.settings.BigEyeSettingsProvider
import com.zenvabex.accessibility.settings.FloatingButtonSide
import com.zenvabex.accessibility.settings.FloatingButtonSize
import com.zenvabex.accessibility.settings.MagnificationScale
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers

/** The service connected as the system connects it once the user turns it on. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFullScreenMagnificationController::class])
class BigEyeAccessibilityServiceTest {
    /**
     * The service is only created here; it is not connected until connect() runs.
     */
    private val serviceController = Robolectric.buildService(BigEyeAccessibilityService::class.java).create()
    private val service = serviceController.get()
    /**
     * This coordinator is the process-wide one the service drives, so the tests can see what the
     * panel's controls do through it.
     */
    private val coordinator = MagnificationSessionRegistry.instance.coordinator
    private val settings = BigEyeSettingsProvider.repository(service)
    /**
     * This is a getter, so every read returns the windows currently added.
     */
    private val windows get() = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java)).views
    private val state get() = coordinator.state.value
    /**
     * floatingController exists only after connect(); the !! makes a test fail at once if it was
     * not connected.
     */
    private val panel get() = service.floatingController!!

    @After
    fun destroy() {
        serviceController.destroy()
        // This undoes the user-exited state the exit test leaves behind.
        WangNuniSessionGate(service).markLaunched()
        runBlocking { settings.reset() }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls about five seconds (500 rounds of 10 ms), draining the main looper before each check.
     * This is for results such as settings writes that do not land on the first idle.
     */
    private fun eventually(check: () -> Boolean) {
        repeat(500) {
            idle()
            if (check()) return
            Thread.sleep(10)
        }
        fail("condition not reached")
    }

    private fun connect() {
        // Korean must be reported as available before connecting, or the service's speech setup
        // would not find it.
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN)
        // onServiceConnected is protected, so reflection calls it as the system does on binding.
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
        // The shadow never finishes initialising by itself; reporting SUCCESS lets later
        // utterances reach lastSpokenText.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        idle()
    }

    private fun spoken() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText

    /** Opens the panel if it is collapsed and presses the control with this tag. */
    private fun press(tag: Any) {
        // The tagged controls are reached through the expanded panel, so a collapsed panel is
        // clicked open first.
        if (panel.panelMode == FloatingPanelMode.Collapsed) panel.currentOverlayView()!!.performClick()
        panel.currentOverlayView()!!.findViewWithTag<View>(tag).performClick()
        idle()
    }

    /** Touches with one point per finger, then lets the platform report the change as it does between moves. */
    private fun fingers(target: View, action: Int, vararg points: Pair<Float, Float>) {
        val now = SystemClock.uptimeMillis()
        // Pointer ids 0..n-1 follow the order of the points, which the pointer-down and pointer-up
        // actions below rely on.
        val properties = Array(points.size) { index -> MotionEvent.PointerProperties().apply { id = index } }
        val coords = points.map { (x, y) -> MotionEvent.PointerCoords().apply { this.x = x; this.y = y } }.toTypedArray()
        MotionEvent.obtain(now, now, action, points.size, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
            .also(target::dispatchTouchEvent).recycle()
        idle()
    }

    @Test
    fun connectingShowsThePanelAndMagnifiesAtTheScaleFromTheSettingsUntilUnbind() {
        connect()
        assertTrue(state.serviceConnected)
        // The system lists the service as enabled; MainActivity asks through the status helper.
        val component = ComponentName(service, BigEyeAccessibilityService::class.java)
        // AccessibilityServiceInfo gives no setter for its resolve info, so the private
        // mResolveInfo field is set to point at this service's component.
        val enabled = AccessibilityServiceInfo()
        val resolved = ResolveInfo().apply { serviceInfo = service.packageManager.getServiceInfo(component, 0) }
        ReflectionHelpers.setField(enabled, "mResolveInfo", resolved)
        val accessibilityManager = service.getSystemService(AccessibilityManager::class.java)
        shadowOf(accessibilityManager).setEnabledAccessibilityServiceList(listOf(enabled))
        assertTrue(AccessibilityStatusHelper.isBigEyeAccessibilityServiceEnabled(service))
        assertEquals(listOf(panel.currentOverlayView()), windows)
        assertEquals(FloatingPanelMode.Collapsed, panel.panelMode)
        // The settings are written off the main thread, hence the polling below.
        runBlocking {
            settings.setMagnificationScale(MagnificationScale.X4)
            settings.setFloatingButtonSide(FloatingButtonSide.LEFT)
            settings.setFloatingButtonSize(FloatingButtonSize.EXTRA_LARGE)
        }
        // The collapsed button grows from 144 to 160 dp and moves to the left edge.
        eventually { panel.currentPanelBounds()!!.let { it.left == 0f && it.right == 160f } }
        // Home's magnifier button toggles through the registry's coordinator.
        coordinator.toggle()
        idle()
        assertTrue(state.magnified)
        // The enabled scale is the X4 setting, read back from the shadow magnification controller.
        assertEquals(4f, service.magnificationController.magnificationConfig!!.scale)
        // Unbinding clears the connected flag and removes every overlay window.
        serviceController.unbind()
        assertFalse(state.serviceConnected)
        assertTrue(windows.isEmpty())
    }

    @Test
    fun panelButtonsZoomAndUndoAndSpeakEachResult() {
        connect()
        // The first zoom-in from 1 gives 2, the result is spoken, and the panel returns to
        // collapsed.
        press(FLOATING_ZOOM_IN_TAG)
        assertEquals(2f, state.scale)
        assertEquals(service.getString(R.string.magnification_result_scale_2), spoken())
        assertEquals(FloatingPanelMode.Collapsed, panel.panelMode)
        // 2 → 3 → 2, so the last step was the zoom-out from 3.
        press(FLOATING_ZOOM_IN_TAG)
        press(FLOATING_ZOOM_OUT_TAG)
        assertEquals(2f, state.scale)
        val previous = panel.currentOverlayView()!!.findViewWithTag<View>("floating_previous")
        assertTrue(previous.isEnabled)
        // Undo restores the scale before the last step, 3, and the spoken result is formatted with
        // "3".
        press("floating_previous")
        assertEquals(3f, state.scale)
        assertEquals(service.getString(R.string.magnification_result_undo, "3"), spoken())
    }

    @Test
    fun homeResetsTheZoomAndOpensTheAppsHome() {
        connect()
        coordinator.toggle()
        idle()
        // Home turns magnification off, speaks its guidance and starts MainActivity. NEW_TASK is
        // required because the activity is started from a service.
        press(FLOATING_HOME_TAG)
        assertFalse(state.magnified)
        assertEquals(service.getString(R.string.guidance_home), spoken())
        val home = shadowOf(service).nextStartedActivity
        assertEquals(MainActivity::class.java.name, home.component!!.className)
        assertTrue(home.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun exitHidesThePanelUntilTheAppIsLaunchedAgain() {
        connect()
        // Exit removes the panel and sends the user to the launcher home, as the check on
        // CATEGORY_HOME below shows.
        press(FLOATING_EXIT_TAG)
        eventually { windows.isEmpty() }
        assertEquals(service.getString(R.string.guidance_exit), spoken())
        // The exited flag is what keeps a later reconnect from restoring the panel.
        assertTrue(WangNuniSessionGate(service).isUserExited)
        assertTrue(shadowOf(service).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
        // The system reconnecting the service brings nothing back.
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
        idle()
        assertTrue(windows.isEmpty())
        // Launching the app marks the session launched, as MainActivity does.
        WangNuniSessionGate(service).markLaunched()
        idle()
        assertEquals(listOf(panel.currentOverlayView()), windows)
    }

    @Test
    fun aMessageRateButtonIsSavedAndShownSelected() {
        connect()
        // The rate buttons show while a message is being read.
        panel.setTouchReadPresentation(TouchReadButtonPresentation.stop)
        // Each rate button is tagged with its MessageSpeechRate value.
        val fast = panel.currentOverlayView()!!.findViewWithTag<android.widget.Button>(MessageSpeechRate.Fast)
        // The visibility that matters is the button row's, not the button's own.
        assertEquals(View.VISIBLE, (fast.parent as View).visibility)
        press(MessageSpeechRate.Fast)
        eventually { runBlocking { settings.settings.first() }.messageSpeechRate == MessageSpeechRate.Fast }
        // The selected rate is marked by a leading ✓ in the button text.
        assertTrue(fast.text.startsWith("✓"))
        // A read hides the panel and shows it anew; once the stored rate has come back to the
        // service, the new one still marks the chosen rate.
        eventually {
            panel.hide()
            panel.show()
            panel.currentOverlayView()!!.findViewWithTag<android.widget.Button>(MessageSpeechRate.Fast).text.startsWith("✓")
        }
    }

    @Test
    fun thePanHandleDragsTheZoomedScreenAndATapEntersGestureMode() {
        connect()
        coordinator.toggle()
        idle()
        // The centre after the toggle is the reference for both drags below.
        val startX = state.centerX
        if (panel.panelMode == FloatingPanelMode.Collapsed) panel.currentOverlayView()!!.performClick()
        val handle = panel.currentOverlayView()!!.findViewWithTag<View>(FLOATING_PAN_HANDLE_TAG)
        fingers(handle, MotionEvent.ACTION_DOWN, 100f to 100f)
        fingers(handle, MotionEvent.ACTION_MOVE, 160f to 100f)
        fingers(handle, MotionEvent.ACTION_UP, 160f to 100f)
        // Dragging the handle 60 px right moves the view centre 20 px left.
        assertEquals(startX - 20f, state.centerX)
        // A tap on the handle, as opposed to a drag, opens gesture mode as a separate overlay
        // window.
        handle.performClick()
        idle()
        val surface = windows.single { it.tag == MAGNIFICATION_GESTURE_OVERLAY_TAG }
        fingers(surface, MotionEvent.ACTION_DOWN, 100f to 100f)
        fingers(surface, MotionEvent.ACTION_MOVE, 40f to 100f)
        fingers(surface, MotionEvent.ACTION_UP, 40f to 100f)
        // On the gesture surface a 60 px drag left moves the centre 20 px right, back to where it
        // started.
        assertEquals(startX, state.centerX)
        surface.findViewWithTag<View>(MAGNIFICATION_GESTURE_DONE_TAG).performClick()
        // Done removes the gesture overlay and leaves only the panel.
        assertEquals(listOf(panel.currentOverlayView()), windows)
    }

    @Test
    fun oneUndoAfterADragOrAPinchReturnsToWhereItStarted() {
        connect()
        coordinator.setScale(2f)
        idle()
        val start = coordinator.currentSnapshot()
        if (panel.panelMode == FloatingPanelMode.Collapsed) panel.currentOverlayView()!!.performClick()
        val handle = panel.currentOverlayView()!!.findViewWithTag<View>(FLOATING_PAN_HANDLE_TAG)
        fingers(handle, MotionEvent.ACTION_DOWN, 100f to 100f)
        // The drag moves in 20 px steps, yet it must leave a single history entry, as the undo
        // below proves.
        listOf(120f, 140f, 160f, 180f).forEach { y -> fingers(handle, MotionEvent.ACTION_MOVE, 100f to y) }
        fingers(handle, MotionEvent.ACTION_UP, 100f to 180f)
        // At 2x the 80 px drag moves the centre 40 px of the content.
        assertEquals(start.centerY - 40f, state.centerY)
        press("floating_previous")
        assertEquals(start, coordinator.currentSnapshot())
        // A pinch in gesture mode spreads two fingers from 100 to 200 px apart in steps.
        handle.performClick()
        idle()
        val surface = windows.single { it.tag == MAGNIFICATION_GESTURE_OVERLAY_TAG }
        fingers(surface, MotionEvent.ACTION_DOWN, 100f to 200f)
        // The second finger, at pointer index 1, goes down; its index is encoded in the action
        // bits.
        fingers(surface, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f to 200f, 200f to 200f)
        listOf(25f, 50f).forEach { step -> fingers(surface, MotionEvent.ACTION_MOVE, 100f - step to 200f, 200f + step to 200f) }
        // Finger 1 lifts at the spread positions, 200 px apart.
        fingers(surface, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50f to 200f, 250f to 200f)
        fingers(surface, MotionEvent.ACTION_UP, 50f to 200f)
        // The span grew from 100 to 200 px, so the scale doubles from 2 to 4.
        assertEquals(2 * start.scale, state.scale)
        surface.findViewWithTag<View>(MAGNIFICATION_GESTURE_DONE_TAG).performClick()
        // One undo returns to the starting snapshot, so the whole pinch counts as one entry.
        press("floating_previous")
        assertEquals(start, coordinator.currentSnapshot())
    }

    @Test
    fun theCameraRouteKeepsThePanelCompactUntilItCloses() {
        connect()
        // The panel is expanded first, so the test can see which mode is restored when the camera
        // closes.
        panel.currentOverlayView()!!.performClick()
        // The camera mode is a handle; the panel stays compact while the handle is open, and
        // closing it restores the earlier mode.
        val cameraMode = FloatingMagnifierVisibilityRegistry.instance.enterCameraMode()
        assertEquals(FloatingPanelMode.CameraCompact, panel.panelMode)
        cameraMode.close()
        assertEquals(FloatingPanelMode.Expanded, panel.panelMode)
    }
}
