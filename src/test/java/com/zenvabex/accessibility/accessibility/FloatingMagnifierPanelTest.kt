/*
 * Tests FloatingMagnifierController directly, with a fresh MagnificationCoordinator and a fixed
 * safe area of (0,100)-(1080,2300). The panel is shown at construction and released after each
 * test. Time moves only when the paused main looper is advanced, so the collapse timer can be
 * stepped exactly. Touches are single-pointer events dispatched to the overlay view. A small
 * accessibility service stands in for a display that accepts or refuses overlay surfaces.
 */
package com.zenvabex.accessibility.accessibility

import android.accessibilityservice.AccessibilityService
import android.app.Application
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.SurfaceControl
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import androidx.test.core.app.ApplicationProvider
import com.zenvabex.accessibility.settings.FloatingButtonSide
import com.zenvabex.accessibility.settings.FloatingButtonSize
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FloatingMagnifierPanelTest {
    /**
     * The panel is expected to stay inside these bounds, with the 100 px top inset excluded.
     */
    private val safeBounds = FloatRect(0f, 100f, 1080f, 2300f)
    private val controller = FloatingMagnifierController(
        context = ApplicationProvider.getApplicationContext(),
        coordinator = MagnificationCoordinator(),
        safeBoundsProvider = { safeBounds },
    ).apply { show() }

    @After
    fun release() = controller.release()

    private fun view() = controller.currentOverlayView()!!

    private fun bounds() = controller.currentPanelBounds()!!

    /**
     * idleFor advances the looper clock and runs every task due by then, including delayed ones
     * such as the collapse timer.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun touch(target: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        val event = MotionEvent.obtain(now, now, action, x, y, 0)
        target.dispatchTouchEvent(event)
        event.recycle()
    }

    @Test
    fun anExpandedPanelCollapsesAfterThreeIdleSecondsCountedFromTheLastTouch() {
        // Clicking the collapsed button expands the panel and starts the idle countdown.
        view().findViewWithTag<View>(FLOATING_COLLAPSED_BUTTON_TAG).performClick()
        assertEquals(FloatingPanelMode.Expanded, controller.panelMode)
        idle(2_000)
        // A finger held down stops the countdown, so five seconds of holding leaves the panel
        // expanded.
        touch(view(), MotionEvent.ACTION_DOWN, 10f, 10f)
        idle(5_000)
        assertEquals(FloatingPanelMode.Expanded, controller.panelMode)
        // Lifting the finger restarts the three-second countdown: after 2.9 s the panel is still
        // expanded, and after 3.1 s it has collapsed.
        touch(view(), MotionEvent.ACTION_UP, 10f, 10f)
        idle(2_900)
        assertEquals(FloatingPanelMode.Expanded, controller.panelMode)
        idle(200)
        assertEquals(FloatingPanelMode.Collapsed, controller.panelMode)
    }

    @Test
    fun theSettingsSidePlacesThePanelAndDragsAreClampedToTheSafeBounds() {
        // Running the posted layout places the panel before its bounds are read.
        idle(0)
        // The panel starts at the right edge.
        assertEquals(safeBounds.right, bounds().right)
        controller.updateSettings(FloatingButtonSize.LARGE, FloatingButtonSide.LEFT)
        assertEquals(safeBounds.left, bounds().left)
        val handle = view().findViewWithTag<View>(FLOATING_COLLAPSED_BUTTON_TAG)
        touch(handle, MotionEvent.ACTION_DOWN, 100f, 1000f)
        // The drag ends far outside the screen, so the panel is clamped to the right and bottom of
        // the safe bounds. The drag is not taken as a click, so the panel stays collapsed.
        touch(handle, MotionEvent.ACTION_MOVE, 9000f, 9000f)
        touch(handle, MotionEvent.ACTION_UP, 9000f, 9000f)
        assertEquals(safeBounds.right, bounds().right)
        assertEquals(safeBounds.bottom, bounds().bottom)
        assertEquals(FloatingPanelMode.Collapsed, controller.panelMode)
        // A hidden panel leaves the screen to touch-read.
        controller.hide()
        // A hidden panel reports no bounds, so touch-read treats the whole screen as free.
        assertNull(controller.currentPanelBounds())
    }

    @Test
    fun aDisplayChangeRebuildsThePanelWhereItWas() {
        idle(0)
        // The y value becomes the panel's top, which the rebuild must keep.
        controller.updatePosition(FloatPoint(300f, 700f))
        val before = view()
        RuntimeEnvironment.setFontScale(1.5f)
        val application = ApplicationProvider.getApplicationContext<Application>()
        // The larger font scale is delivered as a configuration change, which makes the controller
        // inflate a new view.
        application.onConfigurationChanged(application.resources.configuration)
        idle(0)
        assertNotSame(before, view())
        assertEquals(700f, bounds().top)
    }

    /** An accessibility service whose display takes overlays until told to refuse them. */
    class OverlayDisplayService : AccessibilityService() {
        val surfaces = mutableListOf<SurfaceControl>()
        var refuse = false

        override fun attachAccessibilityOverlayToDisplay(displayId: Int, sc: SurfaceControl) {
            check(!refuse) { "display refused the overlay" }
            surfaces += sc
        }

        override fun onAccessibilityEvent(event: AccessibilityEvent?) = Unit

        override fun onInterrupt() = Unit
    }

    @Test
    fun aLostDisplayOverlayIsAttachedAgainAndARefusedOneFallsBackToAWindow() {
        // Given an accessibility service as context, the controller attaches its overlay to the
        // display rather than adding a window.
        val display = Robolectric.buildService(OverlayDisplayService::class.java).create().get()
        val windowManager = Shadow.extract<ShadowWindowManagerImpl>(display.getSystemService(WindowManager::class.java))
        val panel = FloatingMagnifierController(display, MagnificationCoordinator(), safeBoundsProvider = { safeBounds })
        panel.show()
        idle(0)
        assertEquals(1, display.surfaces.size)
        assertFalse(panel.currentOverlayView() in windowManager.views)
        // Each lost surface shows up at the next resize and is attached again.
        repeat(2) { round ->
            display.surfaces.last().release()
            panel.panelMode = if (round == 0) FloatingPanelMode.Expanded else FloatingPanelMode.Collapsed
            idle(0)
            assertEquals(round + 2, display.surfaces.size)
        }
        // The reattach now throws, so the controller falls back to a window-manager window.
        display.refuse = true
        display.surfaces.last().release()
        panel.panelMode = FloatingPanelMode.Expanded
        idle(0)
        assertTrue(panel.currentOverlayView() in windowManager.views)
        panel.release()
    }
}
