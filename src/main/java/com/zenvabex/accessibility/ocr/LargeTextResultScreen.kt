/*
 * Renders an OCR reading result as a black, scrollable column with large type and big yellow
 * buttons. LargeTextResultScreen switches on OcrUiState to show progress, the recognized text with
 * size and speech controls, a no-text hint, or an error with a retry. Speech controls come from
 * TtsUiState through SpeechStatus, which shows a message and recovery button, and SpeechButton,
 * which toggles read, stop and reread. Every action goes out through callbacks, and the screen
 * keeps no state besides its scroll position.
 */
package com.zenvabex.accessibility.ocr

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenvabex.accessibility.tts.TtsUiState
import com.zenvabex.accessibility.ui.components.WangNuniExitButton

/**
 * ttsState defaults to Uninitialized, which hits the else branches of both SpeechStatus and
 * SpeechButton. A caller that passes no speech state therefore gets no speech message and no
 * speech button.
 */
@Composable
fun LargeTextResultScreen(
    state: OcrUiState,
    onRetry: () -> Unit,
    onRetake: () -> Unit,
    onClose: () -> Unit,
    onIncreaseText: () -> Unit,
    onDecreaseText: () -> Unit,
    ttsState: TtsUiState = TtsUiState.Uninitialized,
    onToggleSpeech: () -> Unit = {},
    onOpenSpeechSettings: () -> Unit = {},
    onRetrySpeechInitialization: () -> Unit = {},
    modifier: Modifier = Modifier,
    onExit: () -> Unit = {},
) {
    // Vertical scrolling lets enlarged result text grow past the screen height. Because padding
    // comes after verticalScroll, the 24dp inset scrolls with the content.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        WangNuniExitButton(onExit, Modifier.fillMaxWidth())
        Spacer(Modifier.height(16.dp))
        when (state) {
            OcrUiState.Capturing,
            OcrUiState.Processing,
            -> Text("글자를 찾고 있습니다...", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold, modifier = Modifier.testTag("ocr_processing"))
            is OcrUiState.Success -> {
                Text("인식한 글자", color = Color(0xFFFFD54F), fontSize = 28.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(20.dp))
                Text(
                    state.text,
                    color = Color.White,
                    fontSize = state.textSize.sp.sp,
                    lineHeight = (state.textSize.sp + 16).sp,
                    textAlign = TextAlign.Start,
                    modifier = Modifier.fillMaxWidth().testTag("ocr_result_text"),
                )
                Spacer(Modifier.height(20.dp))
                OcrButton("글자 작게", "ocr_text_smaller", onDecreaseText)
                OcrButton("글자 크게", "ocr_text_larger", onIncreaseText)
                // The status message and any recovery button are placed above the read toggle, so
                // users hear why reading is unavailable before they reach the toggle.
                SpeechStatus(ttsState, onOpenSpeechSettings, onRetrySpeechInitialization)
                SpeechButton(ttsState, onToggleSpeech)
            }
            OcrUiState.NoTextFound -> {
                Text("글자를 찾지 못했습니다.", color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Bold)
                Text("조금 더 가까이 비추거나\n밝은 곳에서 다시 찍어주세요.", color = Color.White, fontSize = 24.sp)
            }
            is OcrUiState.Error -> {
                Text("글자를 읽는 중 문제가 생겼습니다.", color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Bold)
                Text("다시 시도해 주세요.", color = Color.White, fontSize = 24.sp)
                // A retry is offered only for Error. NoTextFound relies on the shared retake
                // button below instead.
                OcrButton("다시 해보기", "ocr_retry", onRetry)
            }
            // Idle draws nothing here, and the check below also hides retake and close, so only
            // the exit button is left.
            OcrUiState.Idle -> Unit
        }
        // Every state except Idle gets retake and close at the bottom, after any state-specific
        // buttons.
        if (state !is OcrUiState.Idle) {
            Spacer(Modifier.height(16.dp))
            OcrButton("다시 찍기", "ocr_retake", onRetake)
            OcrButton("읽기 화면 닫기", "ocr_close", onClose)
        }
    }
}

@Composable
private fun SpeechStatus(
    state: TtsUiState,
    onOpenSettings: () -> Unit,
    onRetryInitialization: () -> Unit,
) {
    // Ready and Stopped, like any other unlisted state, map to null, so no status line or spacer
    // is drawn for them.
    val message = when (state) {
        TtsUiState.Initializing -> "음성을 준비하고 있습니다..."
        TtsUiState.Speaking -> "읽고 있습니다"
        TtsUiState.Finished -> "읽기가 끝났습니다"
        TtsUiState.KoreanUnavailable ->
            "한국어 음성을 사용할 수 없습니다.\n휴대폰의 음성 설정을 확인해 주세요."
        TtsUiState.InitializationFailed -> "음성 기능을 준비하지 못했습니다."
        TtsUiState.PlaybackFailed -> "글자를 읽는 중 문제가 생겼습니다."
        TtsUiState.EmptyText -> "읽을 글자가 없습니다."
        else -> null
    }
    if (message != null) {
        Spacer(Modifier.height(16.dp))
        Text(
            message,
            color = Color.White,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.testTag("tts_status"),
        )
    }
    // Only KoreanUnavailable and InitializationFailed get a recovery action, each with its own
    // callback.
    if (state == TtsUiState.KoreanUnavailable) {
        OcrButton("음성 설정 확인", "tts_settings", onOpenSettings)
    }
    if (state == TtsUiState.InitializationFailed) {
        OcrButton("다시 준비하기", "tts_retry_initialization", onRetryInitialization)
    }
}

@Composable
private fun SpeechButton(state: TtsUiState, onClick: () -> Unit) {
    // The Triple holds the label, the test tag and the spoken description. The else branch returns
    // before anything is drawn, so states such as Initializing, KoreanUnavailable and
    // InitializationFailed show no toggle.
    val presentation = when (state) {
        TtsUiState.Ready -> Triple("🔊 읽어주세요", "tts_read", "인식된 글자 읽기")
        TtsUiState.Speaking -> Triple("■ 멈춤", "tts_stop", "음성 읽기 멈추기")
        // These four states share one reread button and the same onClick, so the caller decides
        // what a reread does.
        TtsUiState.Stopped,
        TtsUiState.Finished,
        TtsUiState.PlaybackFailed,
        TtsUiState.EmptyText,
        -> Triple("🔊 다시 읽기", "tts_reread", "처음부터 다시 읽기")
        else -> return
    }
    Button(
        onClick = onClick,
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFFD54F), contentColor = Color(0xFF071A33)),
        modifier = Modifier.fillMaxWidth().heightIn(min = 96.dp).padding(top = 16.dp).testTag(presentation.second).semantics {
            contentDescription = presentation.third
        },
    ) {
        Text(presentation.first, fontSize = 30.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun OcrButton(label: String, tag: String, onClick: () -> Unit) {
    // Padding comes after heightIn, so the 10dp top gap counts toward the 76dp minimum height.
    Button(
        onClick = onClick,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color(0xFFFFD54F),
            contentColor = Color(0xFF071A33),
        ),
        modifier = Modifier.fillMaxWidth().heightIn(min = 76.dp).padding(top = 10.dp).testTag(tag),
    ) {
        Text(label, fontSize = 24.sp, fontWeight = FontWeight.Bold)
    }
}
