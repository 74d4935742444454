/*
 * Robolectric tests of TtsCoordinator's priority rules on the Korean engine the app builds. Each
 * test creates the coordinator, calls initialize, then completes platform initialization through
 * the shadow's init listener. Utterances refused by priority or by a missing Korean voice never
 * reach the engine, as spokenTextList shows.
 */
package com.zenvabex.accessibility.tts

import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class SpeechPriorityTest {
    /** The Korean engine the app builds, reported ready as the platform's TTS service would. */
    private fun initializedCoordinator(): Pair<TtsCoordinator, ShadowTextToSpeech> {
        val coordinator = TtsCoordinator(createKoreanSpeechEngine(ApplicationProvider.getApplicationContext()))
        coordinator.initialize()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        return coordinator to tts
    }

    @Test
    fun lowerRankIsRefusedEqualRankReplacesAndExitWins() {
        // Korean must be marked available before the engine initializes; the second test leaves
        // this out and gets KoreanUnavailable.
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN)
        val (coordinator, tts) = initializedCoordinator()
        assertEquals(TtsUiState.Ready, coordinator.state.value)
        val documentCompletions = mutableListOf<SpeechCompletion>()

        // DocumentRead is accepted first. Guidance and Magnification are then refused as lower
        // rank, while TouchRead replaces it and its completion callback gets Stopped.
        assertTrue(coordinator.speakPriority("첫 문단", SpeechPriority.DocumentRead) { documentCompletions += it })
        assertFalse(coordinator.speakGuidance("전화를 엽니다"))
        assertFalse(coordinator.speakPriority("두 배", SpeechPriority.Magnification))
        assertTrue(coordinator.speakPriority("새 메시지", SpeechPriority.TouchRead))
        assertEquals(listOf(SpeechCompletion.Stopped), documentCompletions)
        assertTrue(coordinator.speakPriority("왕눈이를 끕니다", SpeechPriority.Exit))
        // Only the three accepted utterances were handed to the engine, in order.
        assertEquals(listOf("첫 문단", "새 메시지", "왕눈이를 끕니다"), tts.spokenTextList)

        // The engine reports start and done for each utterance; only the last one still counts.
        shadowOf(Looper.getMainLooper()).idle()
        // Once the main looper delivers the engine's start and done events, the state reads
        // Finished.
        assertEquals(TtsUiState.Finished, coordinator.state.value)
        // With nothing playing, the same guidance that was refused earlier is accepted.
        assertTrue(coordinator.speakGuidance("전화를 엽니다"))

        coordinator.close()
        // close shuts down the underlying TextToSpeech.
        assertTrue(tts.isShutdown)
    }

    @Test
    fun withoutKoreanTheEngineSpeaksNothing() {
        val (coordinator, tts) = initializedCoordinator()
        assertEquals(TtsUiState.KoreanUnavailable, coordinator.state.value)
        assertFalse(coordinator.speakGuidance("전화를 엽니다"))
        assertTrue(tts.spokenTextList.isEmpty())
    }
}
