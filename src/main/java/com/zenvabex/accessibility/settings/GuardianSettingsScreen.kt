package com.zenvabex.accessibility.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.zenvabex.accessibility.R
import com.zenvabex.accessibility.readaloud.MessageSpeechRate
import com.zenvabex.accessibility.tts.SpeechRate
import com.zenvabex.accessibility.ui.components.WangNuniExitButton

/**
 * Every field of [settings] as a choice or an on/off row. Each change hands the whole updated
 * settings to onSettingsChange, except turning reader history off, which goes to
 * onClearDocumentHistory so saved documents are cleared first.
 */
@Composable
fun GuardianSettingsScreen(
    settings: UserSettings,
    onSettingsChange: (UserSettings) -> Unit,
    onReset: () -> Unit,
    onReturnHome: () -> Unit,
    onClearDocumentHistory: () -> Unit,
    modifier: Modifier = Modifier,
    errorMessage: String? = null,
    onExit: () -> Unit = {},
) {
    Surface(
        modifier = modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
        contentColor = MaterialTheme.colorScheme.onBackground,
    ) {
        LazyColumn(
            modifier = Modifier.windowInsetsPadding(WindowInsets.safeDrawing),
            contentPadding = PaddingValues(horizontal = 24.dp, vertical = 32.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            item { WangNuniExitButton(onExit = onExit, modifier = Modifier.fillMaxWidth()) }
            item {
                Text(
                    text = "보호자 설정",
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.displayMedium,
                )
            }
            if (errorMessage != null) {
                item {
                    Text(
                        text = errorMessage,
                        modifier = Modifier
                            .fillMaxWidth()
                            .semantics { testTag = "guardian_error" },
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.titleLarge,
                    )
                }
            }
            item {
                ChoiceSetting(
                    title = "화면 확대 배율",
                    tag = "guardian_magnification_scale",
                    options = MagnificationScale.entries.associateWith { "${it.value.toInt()}배" },
                    selected = settings.magnificationScale,
                    onSelect = { onSettingsChange(settings.copy(magnificationScale = it)) },
                )
            }
            item {
                ChoiceSetting(
                    title = "떠 있는 버튼 크기",
                    tag = "guardian_floating_button_size",
                    options = mapOf(
                        FloatingButtonSize.NORMAL to "보통",
                        FloatingButtonSize.LARGE to "크게",
                        FloatingButtonSize.EXTRA_LARGE to "아주 크게",
                    ),
                    selected = settings.floatingButtonSize,
                    onSelect = { onSettingsChange(settings.copy(floatingButtonSize = it)) },
                )
            }
            item {
                ChoiceSetting(
                    title = "떠 있는 버튼 위치",
                    tag = "guardian_floating_button_side",
                    options = mapOf(FloatingButtonSide.LEFT to "왼쪽", FloatingButtonSide.RIGHT to "오른쪽"),
                    selected = settings.floatingButtonSide,
                    onSelect = { onSettingsChange(settings.copy(floatingButtonSide = it)) },
                )
            }
            item {
                ChoiceSetting(
                    title = "카메라 글자 크기",
                    tag = "guardian_ocr_text_size",
                    options = mapOf(
                        OcrTextSize.LARGE to "크게",
                        OcrTextSize.VERY_LARGE to "아주 크게",
                        OcrTextSize.MAXIMUM to "가장 크게",
                    ),
                    selected = settings.ocrTextSize,
                    onSelect = { onSettingsChange(settings.copy(ocrTextSize = it)) },
                )
            }
            item {
                ChoiceSetting(
                    title = "안내 말 빠르기",
                    tag = "guardian_speech_rate",
                    options = mapOf(SpeechRate.Slow to "느리게", SpeechRate.Normal to "보통", SpeechRate.Fast to "빠르게"),
                    selected = settings.speechRate,
                    onSelect = { onSettingsChange(settings.copy(speechRate = it)) },
                )
            }
            item {
                ChoiceSetting(
                    title = "메시지 읽기 빠르기",
                    tag = "guardian_message_speech_rate",
                    options = mapOf(
                        MessageSpeechRate.Slow to "느리게",
                        MessageSpeechRate.Normal to "기본",
                        MessageSpeechRate.Fast to "빠르게",
                    ),
                    selected = settings.messageSpeechRate,
                    onSelect = { onSettingsChange(settings.copy(messageSpeechRate = it)) },
                )
            }
            item {
                SwitchSetting("카카오톡 버튼 보이기", "guardian_show_kakao", settings.showKakao) {
                    onSettingsChange(settings.copy(showKakao = it))
                }
            }
            item {
                SwitchSetting("전화 버튼 보이기", "guardian_show_phone", settings.showPhone) {
                    onSettingsChange(settings.copy(showPhone = it))
                }
            }
            item {
                SwitchSetting("문자 버튼 보이기", "guardian_show_messages", settings.showMessages) {
                    onSettingsChange(settings.copy(showMessages = it))
                }
            }
            item {
                SwitchSetting("연락처 버튼 보이기", "guardian_show_contacts", settings.showContacts) {
                    onSettingsChange(settings.copy(showContacts = it))
                }
            }
            item {
                SwitchSetting("카메라 돋보기 보이기", "guardian_show_camera", settings.showCamera) {
                    onSettingsChange(settings.copy(showCamera = it))
                }
            }
            item {
                SwitchSetting("글자 읽어주기 보이기", "guardian_show_reader", settings.showReader) {
                    onSettingsChange(settings.copy(showReader = it))
                }
            }
            item {
                SwitchSetting(
                    stringResource(R.string.guardian_action_guidance),
                    "guardian_action_guidance",
                    settings.actionGuidanceEnabled,
                ) {
                    onSettingsChange(settings.copy(actionGuidanceEnabled = it))
                }
            }
            item {
                SwitchSetting("글자 읽어주기 바로 시작", "guardian_reader_auto_start", settings.readerAutoStart) {
                    onSettingsChange(settings.copy(readerAutoStart = it))
                }
            }
            item {
                ChoiceSetting(
                    title = "문서 읽기 빠르기",
                    tag = "guardian_reader_speech_rate",
                    options = mapOf(
                        ReaderSpeechRate.VerySlow to "아주 느리게",
                        ReaderSpeechRate.Slow to "느리게",
                        ReaderSpeechRate.Normal to "보통",
                    ),
                    selected = settings.readerSpeechRate,
                    onSelect = { onSettingsChange(settings.copy(readerSpeechRate = it)) },
                )
            }
            item {
                // Turning history off clears the saved documents first, so it has its own path.
                SwitchSetting("최근 문서 기록 남기기", "guardian_reader_history", settings.readerHistoryEnabled) { enabled ->
                    if (enabled) {
                        onSettingsChange(settings.copy(readerHistoryEnabled = true))
                    } else {
                        onClearDocumentHistory()
                    }
                }
            }
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        text = stringResource(R.string.guardian_reset_description),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    OutlinedButton(
                        onClick = onReset,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 72.dp)
                            .semantics { testTag = "guardian_reset" },
                    ) {
                        Text("처음 설정으로 되돌리기", style = MaterialTheme.typography.titleLarge)
                    }
                }
            }
            item {
                Button(
                    onClick = onReturnHome,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 72.dp)
                        .semantics { testTag = "guardian_return_home" },
                ) {
                    Text(stringResource(R.string.launch_return_home), style = MaterialTheme.typography.headlineLarge)
                }
            }
        }
    }
}

/**
 * One row per option; the selected one is filled. Each option's tag is the row's tag and the
 * option's name, for example guardian_speech_rate_Fast.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun <T : Enum<T>> ChoiceSetting(
    title: String,
    tag: String,
    options: Map<T, String>,
    selected: T,
    onSelect: (T) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(text = title, style = MaterialTheme.typography.titleLarge)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            options.forEach { (option, label) ->
                val isSelected = option == selected
                Surface(
                    modifier = Modifier
                        .heightIn(min = 64.dp)
                        .selectable(selected = isSelected, role = Role.RadioButton, onClick = { onSelect(option) })
                        .semantics { testTag = "${tag}_${option.name}" },
                    shape = MaterialTheme.shapes.large,
                    color = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.background,
                    contentColor = if (isSelected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onBackground,
                    border = BorderStroke(2.dp, MaterialTheme.colorScheme.onBackground),
                ) {
                    Text(
                        text = label,
                        modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            }
        }
    }
}

/**
 * The whole row toggles, and it reads its state as 켜짐 or 꺼짐.
 */
@Composable
private fun SwitchSetting(
    title: String,
    tag: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 72.dp)
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange)
            .semantics { testTag = tag },
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(text = title, style = MaterialTheme.typography.titleLarge)
            Text(
                text = stringResource(if (checked) R.string.setting_on else R.string.setting_off),
                style = MaterialTheme.typography.bodyLarge,
            )
        }
        // The row handles the toggle, so the switch itself only shows the state.
        Switch(checked = checked, onCheckedChange = null)
    }
}
