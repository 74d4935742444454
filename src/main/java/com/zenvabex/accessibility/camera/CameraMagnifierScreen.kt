/*
 * Builds the camera magnifier screen and picks exactly one view from the OCR state, the camera
 * permission state and the camera UI state. A non-Idle OCR state takes over with the large-text
 * result screen. Otherwise the permission state picks a permission message, and only once
 * permission is granted does the camera state pick a loading, error or live/frozen camera view.
 * Every view gets the same exit and return-home callbacks. All buttons go through one shared
 * styled button, so sizes, colors, test tags and spoken descriptions are set in one place.
 */
package com.zenvabex.accessibility.camera

import androidx.camera.view.PreviewView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.zenvabex.accessibility.ocr.LargeTextResultScreen
import com.zenvabex.accessibility.ocr.OcrUiState
import com.zenvabex.accessibility.tts.TtsUiState
import com.zenvabex.accessibility.ui.components.WangNuniExitButton

/**
 * Navy is the background of the message layouts, the control panel and the frozen-screen label,
 * and the text color of enabled buttons. Gold below is the enabled button fill.
 */
private val Navy = Color(0xFF071A33)
private val Gold = Color(0xFFFFD54F)

/** 카메라 확대 기능의 권한·로딩·미리보기, 정지, OCR 시작 화면을 구성한다. */
@Composable
public fun CameraMagnifierScreen(
    permissionState: CameraPermissionState,
    cameraState: CameraMagnifierUiState,
    ocrState: OcrUiState = OcrUiState.Idle,
    ttsState: TtsUiState = TtsUiState.Uninitialized,
    modifier: Modifier = Modifier,
    previewView: PreviewView? = null,
    settingsLaunchFailed: Boolean = false,
    onRequestPermission: () -> Unit = {},
    onOpenSettings: () -> Unit = {},
    onRetry: () -> Unit = {},
    onZoomIn: () -> Unit = {},
    onZoomOut: () -> Unit = {},
    onFreeze: () -> Unit = {},
    onResumeLive: () -> Unit = {},
    onToggleTorch: () -> Unit = {},
    onStartOcr: () -> Unit = {},
    onRetryOcr: () -> Unit = {},
    onRetakeOcr: () -> Unit = {},
    onIncreaseOcrText: () -> Unit = {},
    onDecreaseOcrText: () -> Unit = {},
    onToggleSpeech: () -> Unit = {},
    onOpenSpeechSettings: () -> Unit = {},
    onRetrySpeechInitialization: () -> Unit = {},
    onReturnHome: () -> Unit = {},
    onExit: () -> Unit = {},
) {
    // OCR takes priority over both permission and camera state, so any OCR result, error or
    // progress hides the camera entirely. The early return keeps the camera UI from also being
    // composed underneath it.
    if (ocrState !is OcrUiState.Idle) {
        LargeTextResultScreen(ocrState, onRetryOcr, onRetakeOcr, onReturnHome, onIncreaseOcrText, onDecreaseOcrText, ttsState, onToggleSpeech, onOpenSpeechSettings, onRetrySpeechInitialization, modifier, onExit)
        return
    }
    when (permissionState) {
        CameraPermissionState.FirstRequest -> CameraPermissionMessage(
            "카메라를 사용하면\n작은 글자를 크게 볼 수 있습니다.", "카메라 허용", "camera_allow", onRequestPermission, onReturnHome, modifier, onExit = onExit,
        )
        CameraPermissionState.Denied -> CameraPermissionMessage(
            "카메라 사용이 허용되지 않았습니다.", "다시 허용하기", "camera_allow_again", onRequestPermission, onReturnHome, modifier,
            detail = "약봉지·신문·메뉴판을 크게 보려면\n카메라 허용이 필요합니다.", onExit = onExit,
        )
        // The extra detail line with a manual settings path is shown only when opening settings
        // has already failed. Otherwise detail is null and the screen shows just the title and
        // button.
        CameraPermissionState.PermanentlyDenied -> CameraPermissionMessage(
            "휴대폰 설정에서\n왕눈이의 카메라 권한을 켜주세요.", "설정 열기", "camera_open_settings", onOpenSettings, onReturnHome, modifier,
            detail = if (settingsLaunchFailed) "휴대폰 설정에서\n앱 → 왕눈이 → 권한 → 카메라를 켜주세요." else null, onExit = onExit,
        )
        // The nested when covers Loading, Error, Live and Frozen. Only Live and Frozen reach
        // CameraReadyScreen, which is what its requireNotNull calls depend on.
        CameraPermissionState.Granted -> when (cameraState) {
            // Loading passes no primary label, so CameraStatusScreen draws no retry button, only
            // exit and return home.
            CameraMagnifierUiState.Loading -> CameraStatusScreen("카메라 준비 중...", onReturnHome, modifier, onExit = onExit)
            is CameraMagnifierUiState.Error -> CameraStatusScreen(cameraState.message, onReturnHome, modifier, "다시 해보기", onRetry, onExit)
            is CameraMagnifierUiState.Live, is CameraMagnifierUiState.Frozen -> CameraReadyScreen(cameraState, previewView, onZoomIn, onZoomOut, onFreeze, onResumeLive, onToggleTorch, onStartOcr, onReturnHome, modifier, onExit)
        }
    }
}

/**
 * Shared layout for the three permission states: exit button, title, optional detail, one primary
 * action, then return home. primaryTag becomes the button's test tag.
 */
@Composable
private fun CameraPermissionMessage(
    title: String,
    primaryLabel: String,
    primaryTag: String,
    onPrimary: () -> Unit,
    onReturnHome: () -> Unit,
    modifier: Modifier,
    detail: String? = null,
    onExit: () -> Unit = {},
) {
    LargeMessageLayout(modifier) {
        WangNuniExitButton(onExit, Modifier.fillMaxWidth())
        Spacer(Modifier.height(16.dp))
        Text(title, fontSize = 30.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        if (detail != null) {
            Spacer(Modifier.height(24.dp))
            Text(detail, fontSize = 22.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        }
        Spacer(Modifier.height(32.dp))
        // The spoken description is the label plus " 버튼", so "카메라 허용" is read as "카메라 허용 버튼".
        CameraControlButton(primaryLabel, "$primaryLabel 버튼", primaryTag, onPrimary, Modifier.fillMaxWidth())
        Spacer(Modifier.height(16.dp))
        ReturnHomeButton(onReturnHome)
    }
}

/**
 * Message screen for loading and camera errors. The retry button and its 32dp spacer appear only
 * when primaryLabel is non-null, and that button always uses the tag "camera_retry".
 */
@Composable
private fun CameraStatusScreen(
    title: String,
    onReturnHome: () -> Unit,
    modifier: Modifier,
    primaryLabel: String? = null,
    onPrimary: () -> Unit = {},
    onExit: () -> Unit = {},
) {
    LargeMessageLayout(modifier) {
        WangNuniExitButton(onExit, Modifier.fillMaxWidth())
        Spacer(Modifier.height(16.dp))
        Text(title, fontSize = 30.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        if (primaryLabel != null) {
            Spacer(Modifier.height(32.dp))
            CameraControlButton(primaryLabel, "$primaryLabel 버튼", "camera_retry", onPrimary, Modifier.fillMaxWidth())
        }
        Spacer(Modifier.height(16.dp))
        ReturnHomeButton(onReturnHome)
    }
}

/**
 * background comes before verticalScroll, so the navy fill covers the whole viewport. padding
 * comes after it, so the padding scrolls with the content. Scrolling lets the large text stay
 * reachable on short screens.
 */
@Composable
private fun LargeMessageLayout(modifier: Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = modifier.fillMaxSize().background(Navy).verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
        content = content,
    )
}

/**
 * Live/frozen camera view: the picture fills the upper area and a scrollable navy control panel
 * sits below.
 */
@Composable
private fun CameraReadyScreen(
    state: CameraMagnifierUiState,
    previewView: PreviewView?,
    onZoomIn: () -> Unit,
    onZoomOut: () -> Unit,
    onFreeze: () -> Unit,
    onResumeLive: () -> Unit,
    onToggleTorch: () -> Unit,
    onStartOcr: () -> Unit,
    onReturnHome: () -> Unit,
    modifier: Modifier,
    onExit: () -> Unit = {},
) {
    val live = state as? CameraMagnifierUiState.Live
    val frozen = state as? CameraMagnifierUiState.Frozen
    // Each required field comes from Live if the cast succeeded, else from Frozen. If state were
    // neither, requireNotNull(frozen) would throw IllegalArgumentException.
    val zoomState = live?.zoom ?: requireNotNull(frozen).zoom
    val hasFlashlight = live?.hasFlash ?: requireNotNull(frozen).hasFlash
    val flashlightOn = live?.torchEnabled ?: requireNotNull(frozen).torchEnabled
    // message may be null in either state, so a plain safe call is used and no requireNotNull.
    val message = live?.message ?: frozen?.message
    val isFrozen = frozen != null
    Column(
        modifier = modifier.fillMaxSize().background(Color.Black),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // weight(1f) makes the picture area take whatever height remains after the unweighted
        // control panel is measured.
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
            val frozenImage = frozen?.frame?.image
            // A frozen state whose frame has no image falls through to the live PreviewView if one
            // was passed. With neither, the box stays black and empty.
            if (isFrozen && frozenImage != null) {
                Image(frozenImage, contentDescription = "정지된 카메라 화면", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                Text(
                    "화면 정지됨",
                    Modifier.align(Alignment.TopCenter).background(Navy).padding(12.dp),
                    color = Color.White,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                )
            } else if (previewView != null) {
                // The factory returns the caller's PreviewView instance as is, so its lifecycle
                // and camera binding stay with whoever created it. This only hosts it.
                AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())
            }
        }
        Column(
            Modifier.fillMaxWidth().background(Navy).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            WangNuniExitButton(onExit, Modifier.fillMaxWidth())
            Spacer(Modifier.height(12.dp))
            Text(formatZoom(zoomState.current), color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            if (message != null) Text(message, color = Color.White, fontSize = 20.sp, textAlign = TextAlign.Center)
            // This hint explains why both zoom buttons below are disabled while frozen.
            if (isFrozen) Text("다시 보기 후 확대·축소할 수 있습니다.", color = Color.White, fontSize = 20.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Zoom buttons are enabled only when live and the zoom state allows that
                // direction. The spoken description repeats the current zoom so the level is
                // announced with each button.
                CameraControlButton("− 축소", "카메라 축소 버튼, 현재 ${formatZoom(zoomState.current)}", "camera_zoom_out", onZoomOut, Modifier.weight(1f).widthIn(min = 88.dp), !isFrozen && zoomState.canZoomOut)
                CameraControlButton("＋ 확대", "카메라 확대 버튼, 현재 ${formatZoom(zoomState.current)}", "camera_zoom_in", onZoomIn, Modifier.weight(1f).widthIn(min = 88.dp), !isFrozen && zoomState.canZoomIn)
            }
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // One button swaps role by state: "정지" calls onFreeze while live and "다시 보기" calls
                // onResumeLive while frozen, keeping the same "camera_freeze" tag in both.
                CameraControlButton(if (isFrozen) "다시 보기" else "정지", if (isFrozen) "실시간 화면 다시 보기 버튼" else "화면 정지 버튼", "camera_freeze", if (isFrozen) onResumeLive else onFreeze, Modifier.weight(1f))
                val torch = TorchPresentation(hasFlashlight, flashlightOn)
                // The torch button is disabled without a flash. Its description picks one of three
                // texts: unavailable, turn off when on, turn on when off.
                CameraControlButton(torch.label, if (!hasFlashlight) "이 휴대폰에서는 손전등을 사용할 수 없음" else if (flashlightOn) "손전등 끄기 버튼" else "손전등 켜기 버튼", "camera_torch", onToggleTorch, Modifier.weight(1f), hasFlashlight)
            }
            Spacer(Modifier.height(12.dp))
            // Text reading is enabled only on a frozen frame. When disabled, the description tells
            // the user to freeze first.
            CameraControlButton("글자 크게 보기", if (isFrozen) "정지된 화면의 글자를 크게 보기" else "화면을 먼저 정지하면 사용할 수 있음", "camera_ocr", onStartOcr, Modifier.fillMaxWidth(), isFrozen)
            Spacer(Modifier.height(12.dp))
            ReturnHomeButton(onReturnHome)
        }
    }
}

@Composable
private fun CameraControlButton(
    label: String,
    description: String,
    tag: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // The semantics contentDescription replaces the visible label for screen readers, which is how
    // "− 축소" is read with the current zoom. A 76dp minimum height keeps buttons large. Disabled
    // buttons use dark gray with white text.
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 76.dp).testTag(tag).semantics(mergeDescendants = false) { contentDescription = description },
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(containerColor = Gold, contentColor = Navy, disabledContainerColor = Color.DarkGray, disabledContentColor = Color.White),
    ) { Text(label, fontSize = 24.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center) }
}

@Composable
private fun ReturnHomeButton(onClick: () -> Unit) {
    // Every screen's return-home button shares the "camera_home" tag and a full-width layout.
    CameraControlButton("← 처음으로", "처음으로 돌아가기 버튼", "camera_home", onClick, Modifier.fillMaxWidth())
}
