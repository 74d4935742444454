/*
 * These tests drive WangNuniExitCoordinator with fakes that each append a label to the shared
 * calls list, so every assertion checks the exact order of side effects. speechState acts as the
 * speech engine's state, and a test sets it to Finished to end the announcement. The timeout
 * scheduler stores its delay and action instead of running them, so a test can fire the cut-off by
 * hand. Because the scope uses Dispatchers.Unconfined, the coordinator's reactions to a state
 * change show up in calls before the assigning line returns.
 */
package com.zenvabex.accessibility.exit

import androidx.test.core.app.ApplicationProvider
import com.zenvabex.accessibility.accessibility.WangNuniSessionGate
import com.zenvabex.accessibility.tts.TtsUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExitOrderTest {
    /**
     * Every fake appends its label here when called, which gives the order of side effects.
     */
    private val calls = mutableListOf<String>()
    private val speechState = MutableStateFlow<TtsUiState>(TtsUiState.Ready)
    /**
     * When false, speakGuidance returns false and leaves the state unchanged, which is the
     * rejected-speech path.
     */
    private var speechAccepted = true
    /**
     * Stays null until the coordinator schedules its cut-off, then holds that delay and action.
     * The rejected-speech test asserts it stays null.
     */
    private var timeout: Pair<Long, () -> Unit>? = null
    private val scope = CoroutineScope(Dispatchers.Unconfined)
    private val gate = WangNuniSessionGate(ApplicationProvider.getApplicationContext<android.content.Context>())

    private val coordinator = WangNuniExitCoordinator(
        scope = scope,
        haptic = { calls += "haptic" },
        pendingActions = { calls += "cancel pending" },
        speech = object : ExitSpeech {
            override val state = speechState

            override fun speakGuidance(text: String): Boolean {
                calls += "speak $text"
                // Only accepted speech moves the state to Speaking, so the coordinator then has a
                // Finished to wait for.
                if (speechAccepted) speechState.value = TtsUiState.Speaking
                return speechAccepted
            }

            override fun close() {
                calls += "close speech"
            }
        },
        exitAnnouncement = "왕눈이를 끕니다",
        magnificationReset = { calls += "reset magnification" },
        presentation = object : ExitPresentation {
            override fun hide() {
                calls += "hide"
            }

            override fun release() {
                calls += "release"
            }
        },
        sessionGate = gate,
        screenCleanup = { calls += "release work" },
        homeNavigator = { calls += "home" },
        timeoutScheduler = { delayMillis, action ->
            timeout = delayMillis to action
            AutoCloseable { calls += "timeout closed" }
        },
    )

    /**
     * The expected cleanup order after the announcement ends, whether speech finished or the timer
     * fired: magnification reset first, home last.
     */
    private val cleanup = listOf("reset magnification", "hide", "release", "release work", "close speech", "home")

    /**
     * Cancels the scope so the coordinator's collectors stop with the test.
     */
    @After
    fun tearDown() = scope.cancel()

    @Test
    fun exitAnnouncesThenCleansUpOnceSpeechEnds() {
        gate.markLaunched()
        assertEquals(ExitRequestResult.Handled, coordinator.requestExit())
        assertEquals(listOf("haptic", "cancel pending", "speak 왕눈이를 끕니다"), calls)
        assertEquals(ExitState.Announcing, coordinator.state.value)

        // Finishing the speech closes the timer first, then runs the whole cleanup list in order.
        speechState.value = TtsUiState.Finished
        assertEquals(listOf("haptic", "cancel pending", "speak 왕눈이를 끕니다", "timeout closed") + cleanup, calls)
        assertTrue(gate.isUserExited)
        assertEquals(ExitState.Finished, coordinator.state.value)
        // A second request after the exit has finished returns Busy, so the exit runs only once.
        assertEquals(ExitRequestResult.Busy, coordinator.requestExit())
    }

    @Test
    fun speechThatNeverEndsIsCutOffAfterTwoSeconds() {
        coordinator.requestExit()
        // The coordinator must have scheduled its cut-off while speech was accepted, and the delay
        // is 2000 ms.
        val (delayMillis, action) = requireNotNull(timeout)
        assertEquals(2_000L, delayMillis)
        assertEquals(ExitState.Announcing, coordinator.state.value)

        // Calling the stored action has the same effect as the two seconds passing. drop(3) skips
        // the haptic, cancel and speak entries.
        action()
        assertEquals(listOf("timeout closed") + cleanup, calls.drop(3))
        assertEquals(ExitState.Finished, coordinator.state.value)
    }

    @Test
    fun rejectedSpeechCleansUpAtOnce() {
        speechAccepted = false
        coordinator.requestExit()
        // Rejected speech goes straight to cleanup: no timer is scheduled and no "timeout closed"
        // entry is logged.
        assertEquals(listOf("haptic", "cancel pending", "speak 왕눈이를 끕니다") + cleanup, calls)
        assertEquals(null, timeout)
    }
}
