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
import androidx.compose.foundation.lazy.items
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
    // Read here: the lazy list's builder below is not composable.
    val actionGuidanceTitle = stringResource(R.string.guardian_action_guidance)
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
            items(choiceRows(settings), key = ChoiceRow::tag) { row ->
                ChoiceSetting(row, onSettingsChange)
            }
            items(switchRows(settings, actionGuidanceTitle), key = SwitchRow::tag) { row ->
                SwitchSetting(row.title, row.tag, row.checked) { onSettingsChange(row.update(it)) }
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
 * An on/off setting: its label, test tag, current value and the settings with it changed.
 */
private class SwitchRow(
    val title: String,
    val tag: String,
    val checked: Boolean,
    val update: (Boolean) -> UserSettings,
)

private fun switchRows(settings: UserSettings, actionGuidanceTitle: String) = listOf(
    SwitchRow("카카오톡 버튼 보이기", "guardian_show_kakao", settings.showKakao) { settings.copy(showKakao = it) },
    SwitchRow("전화 버튼 보이기", "guardian_show_phone", settings.showPhone) { settings.copy(showPhone = it) },
    SwitchRow("문자 버튼 보이기", "guardian_show_messages", settings.showMessages) { settings.copy(showMessages = it) },
    SwitchRow("연락처 버튼 보이기", "guardian_show_contacts", settings.showContacts) { settings.copy(showContacts = it) },
    SwitchRow("카메라 돋보기 보이기", "guardian_show_camera", settings.showCamera) { settings.copy(showCamera = it) },
    SwitchRow("글자 읽어주기 보이기", "guardian_show_reader", settings.showReader) { settings.copy(showReader = it) },
    SwitchRow(actionGuidanceTitle, "guardian_action_guidance", settings.actionGuidanceEnabled) {
        settings.copy(actionGuidanceEnabled = it)
    },
    SwitchRow("글자 읽어주기 바로 시작", "guardian_reader_auto_start", settings.readerAutoStart) {
        settings.copy(readerAutoStart = it)
    },
)

/**
 * A choice among an enum's values: its label, test tag and options.
 */
private class ChoiceRow(val title: String, val tag: String, val options: List<ChoiceOption>)

/**
 * One option of a choice; settings gives the settings with this option chosen.
 */
private class ChoiceOption(val name: String, val label: String, val selected: Boolean, val settings: () -> UserSettings)

private fun <T : Enum<T>> choice(
    title: String,
    tag: String,
    options: Map<T, String>,
    selected: T,
    update: (T) -> UserSettings,
) = ChoiceRow(
    title = title,
    tag = tag,
    options = options.map { (option, label) -> ChoiceOption(option.name, label, option == selected) { update(option) } },
)

private fun choiceRows(settings: UserSettings) = listOf(
    choice(
        "화면 확대 배율",
        "guardian_magnification_scale",
        MagnificationScale.entries.associateWith { "${it.value.toInt()}배" },
        settings.magnificationScale,
    ) { settings.copy(magnificationScale = it) },
    choice(
        "떠 있는 버튼 크기",
        "guardian_floating_button_size",
        mapOf(
            FloatingButtonSize.NORMAL to "보통",
            FloatingButtonSize.LARGE to "크게",
            FloatingButtonSize.EXTRA_LARGE to "아주 크게",
        ),
        settings.floatingButtonSize,
    ) { settings.copy(floatingButtonSize = it) },
    choice(
        "떠 있는 버튼 위치",
        "guardian_floating_button_side",
        mapOf(FloatingButtonSide.LEFT to "왼쪽", FloatingButtonSide.RIGHT to "오른쪽"),
        settings.floatingButtonSide,
    ) { settings.copy(floatingButtonSide = it) },
    choice(
        "카메라 글자 크기",
        "guardian_ocr_text_size",
        mapOf(OcrTextSize.LARGE to "크게", OcrTextSize.VERY_LARGE to "아주 크게", OcrTextSize.MAXIMUM to "가장 크게"),
        settings.ocrTextSize,
    ) { settings.copy(ocrTextSize = it) },
    choice(
        "안내 말 빠르기",
        "guardian_speech_rate",
        mapOf(SpeechRate.Slow to "느리게", SpeechRate.Normal to "보통", SpeechRate.Fast to "빠르게"),
        settings.speechRate,
    ) { settings.copy(speechRate = it) },
    choice(
        "메시지 읽기 빠르기",
        "guardian_message_speech_rate",
        mapOf(MessageSpeechRate.Slow to "느리게", MessageSpeechRate.Normal to "기본", MessageSpeechRate.Fast to "빠르게"),
        settings.messageSpeechRate,
    ) { settings.copy(messageSpeechRate = it) },
    choice(
        "문서 읽기 빠르기",
        "guardian_reader_speech_rate",
        mapOf(ReaderSpeechRate.VerySlow to "아주 느리게", ReaderSpeechRate.Slow to "느리게", ReaderSpeechRate.Normal to "보통"),
        settings.readerSpeechRate,
    ) { settings.copy(readerSpeechRate = it) },
)

/**
 * One button per option; the selected one is filled. Each option's tag is the row's tag and the
 * option's name, for example guardian_speech_rate_Fast.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ChoiceSetting(row: ChoiceRow, onSettingsChange: (UserSettings) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(text = row.title, style = MaterialTheme.typography.titleLarge)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            row.options.forEach { option ->
                Surface(
                    modifier = Modifier
                        .heightIn(min = 64.dp)
                        .selectable(
                            selected = option.selected,
                            role = Role.RadioButton,
                            onClick = { onSettingsChange(option.settings()) },
                        )
                        .semantics { testTag = "${row.tag}_${option.name}" },
                    shape = MaterialTheme.shapes.large,
                    color = if (option.selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.background,
                    contentColor = if (option.selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onBackground,
                    border = BorderStroke(2.dp, MaterialTheme.colorScheme.onBackground),
                ) {
                    Text(
                        text = option.label,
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
