/*
 * Drives the accessibility service through Robolectric. Each test connects the service, completes
 * the TextToSpeech init by hand, presses the floating panel's read button, then checks the last
 * spoken text, the selection overlays held by the window manager and the panel's mode. Screen
 * content comes from node trees hung under a single active application window, and taps go by hand
 * to the overlay window that covers the point. The main looper is idled after every step because
 * the service posts its work there, and the service is destroyed after each test.
 */
package com.zenvabex.accessibility.accessibility

import android.accessibilityservice.AccessibilityService
import android.app.KeyguardManager
import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import com.zenvabex.accessibility.readaloud.MessageSpeechRate
import java.time.Duration
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers

/** The touch-read jobs, run from the service's connection as the system makes it. */
@RunWith(RobolectricTestRunner::class)
class TouchReadServiceTest {
    /**
     * JUnit makes a new instance for each test, so each test builds and creates its own service.
     */
    private val controller = Robolectric.buildService(BigEyeAccessibilityService::class.java).create()
    private val service = controller.get()
    /**
     * The service's posted prompts, timeouts and panel restores run only when the test idles or
     * advances this looper.
     */
    private val main = shadowOf(Looper.getMainLooper())
    private lateinit var tts: TextToSpeech

    /**
     * The order matters: Korean must be available before the connect, the TTS instance exists only
     * after the connect has been idled, and onInit with SUCCESS is delivered by hand because the
     * shadow does not report init on its own.
     */
    @Before
    fun connect() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN)
        // onServiceConnected is protected, so it is reached by reflection, as the system would
        // call it after binding.
        ReflectionHelpers.callInstanceMethod<Any>(service, "onServiceConnected")
        main.idle()
        tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        main.idle()
    }

    @After
    fun disconnect() {
        // Destroying through the controller runs the service's onDestroy, so overlays and speech
        // from one test do not carry into the next.
        controller.destroy()
    }

    /**
     * The floating controller exists only after the service is connected, so using this before
     * connect() throws.
     */
    private val panel get() = service.floatingController!!

    private fun lastSpoken() = shadowOf(tts).lastSpokenText

    private fun pressRead() {
        // The read button is found by its view tag inside the panel's current overlay, and a
        // missing overlay or tag fails the test here.
        panel.currentOverlayView()!!.findViewWithTag<View>("floating_touch_read").performClick()
        main.idle()
    }

    /**
     * Collects every TouchReadSelectionOverlayView the service has added to the window manager, so
     * an empty list means no selection is in progress.
     */
    private fun selectionOverlays() =
        Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(Context.WINDOW_SERVICE)).views
            .filterIsInstance<TouchReadSelectionOverlayView>()

    /** Taps the overlay window that covers the point, as the window manager would route it. */
    private fun tap(x: Float, y: Float) {
        // single throws if no overlay, or more than one, covers the point. With x = 0 and width =
        // 320, a tap at x = 100 matches but x = 320 does not, because the right and bottom edges
        // are exclusive.
        val view = selectionOverlays().single {
            val params = it.layoutParams as WindowManager.LayoutParams
            x >= params.x && x < params.x + params.width && y >= params.y && y < params.y + params.height
        }
        // Only ACTION_UP is sent, with zero times, so the overlay must act on the release alone.
        view.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, x, y, 0))
        main.idle()
    }

    /**
     * Children are attached through the shadow, so the service can walk the tree from the root.
     */
    private fun node(left: Int, top: Int, right: Int, bottom: Int, id: String? = null, text: String? = null, vararg children: AccessibilityNodeInfo) =
        AccessibilityNodeInfo.obtain().apply {
            setBoundsInScreen(Rect(left, top, right, bottom))
            viewIdResourceName = id
            this.text = text
            isVisibleToUser = true
            children.forEach { shadowOf(this).addChild(it) }
        }

    private fun showWindow(packageName: String, vararg children: AccessibilityNodeInfo) {
        // The root spans the whole 320 by 470 window and carries the package name of the app being
        // read.
        val root = node(0, 0, 320, 470, null, null, *children).apply { this.packageName = packageName }
        val window = AccessibilityWindowInfo.obtain()
        shadowOf(window).apply {
            setType(AccessibilityWindowInfo.TYPE_APPLICATION)
            setBoundsInScreen(Rect(0, 0, 320, 470))
            setActive(true)
            setRoot(root)
        }
        // The cast selects the AccessibilityService shadow, and the service reads its window list
        // to find the content under a tap.
        shadowOf(service as AccessibilityService).setWindows(listOf(window))
    }

    @Test
    fun readButtonPromptsThenTheOverlayWaitsFifteenSecondsForATap() {
        // Starting expanded lets the test check that pressing read collapses the panel.
        panel.panelMode = FloatingPanelMode.Expanded
        pressRead()
        assertEquals("읽고 싶은 대화박스를 한 번 눌러주세요.", lastSpoken())
        assertTrue(selectionOverlays().isNotEmpty())
        assertEquals(FloatingPanelMode.Collapsed, panel.panelMode)
        assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, shadowOf(panel.currentOverlayView()).lastHapticFeedbackPerformed())

        // With no tap for 15 seconds, the overlays are removed and a second announcement replaces
        // the prompt.
        main.idleFor(Duration.ofSeconds(15))
        assertEquals(emptyList<View>(), selectionOverlays())
        assertEquals("글자 선택을 취소했습니다.", lastSpoken())
    }

    @Test
    fun readButtonIsRefusedAloudWhileLockedOrUnderTalkBack() {
        // The lock is checked first. Unlocking before touch exploration is turned on leaves one
        // refusal reason for each press.
        val keyguard = shadowOf(service.getSystemService(KeyguardManager::class.java))
        keyguard.setKeyguardLocked(true)
        pressRead()
        assertEquals("화면이 잠겨 있어 왕눈이 읽기를 사용하지 않습니다", lastSpoken())
        keyguard.setKeyguardLocked(false)
        shadowOf(service.getSystemService(AccessibilityManager::class.java)).setTouchExplorationEnabled(true)
        pressRead()
        assertEquals("TalkBack이 켜져 있어 왕눈이 읽기를 사용하지 않습니다", lastSpoken())
        // Neither refused press leaves a selection overlay behind.
        assertEquals(emptyList<View>(), selectionOverlays())
    }

    @Test
    fun tappedKakaoTalkBubbleIsReadAtTheMessageRateAndThePanelComesBack() {
        // The tap at (100, 60) falls inside the first message's bounds (20..200 by 40..80), yet
        // both message texts are spoken, joined by a space, so the read covers the whole bubble
        // container.
        showWindow(
            "com.kakao.talk",
            node(
                0, 20, 250, 200, "com.kakao.talk:id/chat_message_item", null,
                node(20, 40, 200, 80, "com.kakao.talk:id/chat_message", "안녕"),
                node(20, 85, 200, 125, "com.kakao.talk:id/chat_message", "반가워"),
            ),
        )
        pressRead()
        tap(100f, 60f)
        assertEquals("안녕 반가워", lastSpoken())
        // The rate is read from TextToSpeech's private mParams bundle, which stores it as the
        // float rate times 100. The expected value scales the Normal message rate the same way.
        assertEquals(
            (MessageSpeechRate.Normal.rate * 100).toInt(),
            ReflectionHelpers.getField<Bundle>(tts, "mParams").getInt(TextToSpeech.Engine.KEY_PARAM_RATE),
        )
        // One second after reading, the panel's overlay view is present again.
        main.idleFor(Duration.ofSeconds(1))
        assertNotNull(panel.currentOverlayView())
    }

    @Test
    fun nodesWithoutTextFallBackToACaptureWhoseFailureIsSpoken() {
        // The only node has an id but no text, so reading falls back to a screen capture.
        showWindow("com.example.chat", node(20, 40, 200, 200, "com.example.chat:id/photo"))
        // The screenshot shadow fails with an internal error, so the capture path ends in a spoken
        // refusal.
        shadowOf(service as AccessibilityService).setTakeScreenshotErrorCode(AccessibilityService.ERROR_TAKE_SCREENSHOT_INTERNAL_ERROR)
        pressRead()
        tap(100f, 100f)
        assertEquals("이 앱에서는 이 부분을 읽을 수 없습니다.", lastSpoken())
        // The overlays are removed even when the read fails.
        assertTrue(selectionOverlays().isEmpty())
    }
}
