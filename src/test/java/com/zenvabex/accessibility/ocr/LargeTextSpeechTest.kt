package com.zenvabex.accessibility.ocr

import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenvabex.accessibility.tts.TtsCoordinator
import com.zenvabex.accessibility.tts.createKoreanSpeechEngine
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * Reading the recognized text aloud, on the large-text screen over the platform's speech engine.
 * The host's camera gives no frame to recognize, so the route cannot reach this screen here; the
 * screen is given the route's speech calls.
 */
@RunWith(AndroidJUnit4::class)
class LargeTextSpeechTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun recognizedTextIsReadAndReadAgainOnceKoreanVoiceDataIsThere() {
        val speech = TtsCoordinator(createKoreanSpeechEngine(ApplicationProvider.getApplicationContext<Context>()))
        val text = "하루 세 번 식후 30분"
        rule.setContent {
            val ttsState by speech.state.collectAsState()
            LargeTextResultScreen(
                state = OcrUiState.Success(text, OcrTextSize.Default),
                onRetry = {},
                onRetake = {},
                onClose = {},
                onIncreaseText = {},
                onDecreaseText = {},
                ttsState = ttsState,
                onToggleSpeech = { speech.toggle(text) },
                onRetrySpeechInitialization = speech::retryInitialization,
            )
        }
        speech.initialize()
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        rule.onNodeWithTag("tts_settings").assertExists()

        // The voice data is installed from the speech settings, and preparing again succeeds.
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN)
        speech.retryInitialization()
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        rule.onNodeWithTag("tts_read").performClick()
        assertEquals(listOf(text), engine.spokenTextList)
        // The host's engine finishes each utterance at once, so there is no speech to stop.
        rule.onNodeWithTag("tts_status").assertTextEquals("읽기가 끝났습니다")
        rule.onNodeWithTag("tts_reread").performClick()
        assertEquals(listOf(text, text), engine.spokenTextList)
        speech.close()
    }
}
