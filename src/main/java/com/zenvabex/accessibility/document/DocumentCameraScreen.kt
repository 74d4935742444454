/*
 * Shows a full-screen camera capture UI whose layout switches on camera permission: with
 * permission it hosts the caller's preview, a spoken guidance line and a capture button; without
 * it, large buttons to request permission, pick an image or go back. Volume-key presses are
 * screened in a preview key handler that reads a focus flag kept current by the Surface's focus
 * callback, so hardware capture works only while this screen or one of its children holds focus. A
 * system back press never leaves directly; it opens a confirmation dialog whose confirm action
 * calls onReturnToReader.
 */
package com.zenvabex.accessibility.document

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun DocumentCameraScreen(
    permissionGranted: Boolean,
    guidance: String,
    onCapture: () -> Unit,
    onVolumeCapture: () -> Boolean,
    onRequestPermission: () -> Unit,
    onChooseImage: () -> Unit,
    onReturnToReader: () -> Unit,
    modifier: Modifier = Modifier,
    preview: @Composable () -> Unit = {},
) {
    // Survives recomposition but not process death; set by the back handler and cleared only by
    // the dialog's dismiss paths.
    var showBackConfirmation by remember { mutableStateOf(false) }
    // Plain state read inside the key lambda at event time, so the lambda always sees the current
    // value without being re-created when focus changes.
    var ownsFocus by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    // Enabled in both permission states, so back always goes through the dialog rather than
    // popping the screen.
    BackHandler { showBackConfirmation = true }
    // Volume keys trigger a capture while this screen holds focus and the camera is available.
    val onPreviewKey = remember(permissionGranted, onVolumeCapture) {
        { event: KeyEvent ->
            val native = event.nativeKeyEvent
            // The Boolean result is what onPreviewKeyEvent returns, so true stops the key from
            // reaching children or the system (no volume change); onVolumeCapture runs only in
            // that case and its own Boolean result is ignored.
            DocumentCameraVolumeKeyPolicy.consume(
                ownsFocus = ownsFocus && permissionGranted,
                action = native.action,
                isVolumeKey = native.keyCode == android.view.KeyEvent.KEYCODE_VOLUME_UP ||
                    native.keyCode == android.view.KeyEvent.KEYCODE_VOLUME_DOWN,
                repeatCount = native.repeatCount,
            ).also { consumed -> if (consumed) onVolumeCapture() }
        }
    }
    // Modifier order matters: focusRequester and onFocusChanged sit before focusable so they
    // attach to that focus target; hasFocus is also true when a child such as the capture button
    // is focused.
    Surface(
        modifier = modifier
            .fillMaxSize()
            .focusRequester(focusRequester)
            .onFocusChanged { ownsFocus = it.hasFocus }
            .onPreviewKeyEvent(onPreviewKey)
            .focusable(),
        color = MaterialTheme.colorScheme.background,
        contentColor = MaterialTheme.colorScheme.onBackground,
    ) {
        // Runs after composition, when the requester is already attached; re-runs whenever
        // permission changes, and focus is requested only when it becomes granted so volume keys
        // work without the user tapping first.
        LaunchedEffect(permissionGranted) { if (permissionGranted) focusRequester.requestFocus() }
        Column(
            modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "카메라로 읽기",
                style = MaterialTheme.typography.headlineLarge,
                fontWeight = FontWeight.Bold,
            )
            if (permissionGranted) {
                // weight(1f) gives the preview whatever height remains after the title, guidance
                // and button; 24 dp padding plus safe-drawing insets keep it clear of system bars.
                Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                    preview()
                }
                Text(
                    text = guidance,
                    style = MaterialTheme.typography.headlineSmall,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().semantics {
                        testTag = "document_camera_guidance"
                        // Polite live region makes screen readers announce each new guidance
                        // string without interrupting current speech.
                        liveRegion = LiveRegionMode.Polite
                    },
                )
                Button(
                    onClick = onCapture,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 88.dp).semantics {
                        testTag = "document_capture"
                        // Overrides the visible label for screen readers, which hear this shorter
                        // phrase instead of the button text.
                        contentDescription = "지금 촬영"
                    },
                    contentPadding = PaddingValues(20.dp),
                ) { Text("촬영 (볼륨 키도 가능)", style = MaterialTheme.typography.headlineSmall) }
            } else {
                Text(
                    text = "카메라 권한이 없어도 사진을 선택해 읽을 수 있어요",
                    style = MaterialTheme.typography.headlineSmall,
                    textAlign = TextAlign.Center,
                )
                LargeCameraAction(
                    label = "카메라 권한 허용",
                    tag = "document_camera_request_permission",
                    onClick = onRequestPermission,
                )
                LargeCameraAction(
                    label = "사진 선택",
                    tag = "document_camera_choose_image",
                    onClick = onChooseImage,
                )
                LargeCameraAction(
                    label = "읽기 화면으로 돌아가기",
                    tag = "document_camera_return",
                    onClick = onReturnToReader,
                )
            }
        }
    }
    // Drawn outside the Surface so it shows over either permission layout; the dismiss button and
    // outside taps both just close it.
    if (showBackConfirmation) {
        AlertDialog(
            onDismissRequest = { showBackConfirmation = false },
            title = { Text("카메라를 닫을까요?") },
            text = { Text("촬영하지 않은 카메라 화면에서 나갑니다.") },
            confirmButton = {
                TextButton(
                    onClick = onReturnToReader,
                    modifier = Modifier.semantics { testTag = "document_camera_confirm_back" },
                ) { Text("닫기") }
            },
            dismissButton = {
                TextButton(onClick = { showBackConfirmation = false }) { Text("계속 촬영") }
            },
        )
    }
}

/**
 * Shared style for the no-permission buttons: full width, at least 88 dp tall, and a test tag for
 * UI tests.
 */
@Composable
private fun LargeCameraAction(label: String, tag: String, onClick: () -> Unit) {
    // Remembered per tag so the same semantics lambda instance is passed on each recomposition and
    // is rebuilt only when the tag changes.
    val tagSemantics = remember(tag) { { receiver: SemanticsPropertyReceiver -> receiver.testTag = tag } }
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().heightIn(min = 88.dp).semantics(properties = tagSemantics),
    ) {
        Text(label, style = MaterialTheme.typography.headlineSmall)
    }
}
