/*
 * Tests HomeActionGuidanceCoordinator, which speaks a guidance line and plays a haptic for a home
 * action and runs the action afterwards. Scheduling uses a TestScope, so tests step virtual time.
 * Speech goes through a real TtsCoordinator made ready via the shadow init listener, and executed,
 * haptics and spokenTextList record what happened.
 */
package com.zenvabex.accessibility.ui.home

import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import com.zenvabex.accessibility.tts.SpeechRate
import com.zenvabex.accessibility.tts.TtsCoordinator
import com.zenvabex.accessibility.tts.createKoreanSpeechEngine
import java.util.Locale
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runCurrent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class GuidanceReplacementTest {
    /**
     * Virtual time: delays advance only when the test calls advanceTimeBy, runCurrent or
     * advanceUntilIdle.
     */
    private val scope = TestScope()
    private val executed = mutableListOf<String>()
    private val haptics = mutableListOf<HomeAction>()
    private var guidanceOn = true
    private val tts: ShadowTextToSpeech
    private val coordinator: HomeActionGuidanceCoordinator

    init {
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN)
        val speech = TtsCoordinator(createKoreanSpeechEngine(ApplicationProvider.getApplicationContext()))
        speech.initialize()
        tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        coordinator = HomeActionGuidanceCoordinator(
            scope = scope,
            ttsCoordinator = speech,
            guidanceEnabled = { guidanceOn },
            speechRate = { SpeechRate.Normal },
            haptic = { haptics += it },
        )
    }

    @Test
    fun aNewerTapReplacesThePendingOneAndRunsAfterItsGuidance() {
        // Phone is submitted at 0 ms and Kakao at 200 ms. Nothing has run at 599 ms, and Kakao's
        // action has run by 601 ms, about 400 ms after its own submit. Phone's action never runs.
        coordinator.submit(HomeAction.OpenPhone, "전화를 엽니다") { executed += "phone" }
        scope.advanceTimeBy(200)
        coordinator.submit(HomeAction.OpenKakao, "카카오톡을 엽니다") { executed += "kakao" }
        scope.advanceTimeBy(399)
        assertTrue(executed.isEmpty())
        scope.advanceTimeBy(2)
        assertEquals(listOf("kakao"), executed)
        // The replaced phone guidance was still spoken and its haptic still played before Kakao's.
        assertEquals(listOf("전화를 엽니다", "카카오톡을 엽니다"), tts.spokenTextList)
        assertEquals(listOf(HomeAction.OpenPhone, HomeAction.OpenKakao), haptics)
    }

    @Test
    fun cancelStopsTheGuidanceAndDropsTheAction() {
        coordinator.submit(HomeAction.OpenCamera, "카메라 돋보기를 엽니다") { executed += "camera" }
        // Cancelling at once: even after all pending time is run, the action never executes and
        // speech is stopped.
        coordinator.cancelPending()
        scope.advanceUntilIdle()
        assertTrue(executed.isEmpty())
        assertTrue(tts.isStopped)
    }

    @Test
    fun withGuidanceOffTheActionRunsAtOnceInSilence() {
        guidanceOn = false
        coordinator.submit(HomeAction.OpenReader, "글자 읽어주기를 엽니다") { executed += "reader" }
        // runCurrent runs only work due now, without advancing time, so the action runs with no
        // delay and nothing is spoken.
        scope.runCurrent()
        assertEquals(listOf("reader"), executed)
        assertTrue(tts.spokenTextList.isEmpty())
    }
}
