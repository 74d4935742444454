/*
 * Connects the settings screen to a SettingsRepository. It collects the repository's settings flow
 * as Compose state, and on each edit it writes only the fields that differ from the current value,
 * each through its own setter, on a coroutine scoped to this composition. A failed write, reset or
 * history clear sets an error message that is passed back to the screen; each save and each clear
 * starts by resetting that message, and a reset clears it only once it succeeds. Turning off
 * document history goes through DocumentHistoryDisableController, which uses the caller's callback
 * when one is given and otherwise a DocumentSessionStore that this route creates and closes
 * itself.
 */
package com.zenvabex.accessibility.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

import com.zenvabex.accessibility.document.DocumentSessionStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun GuardianSettingsRoute(
    repository: SettingsRepository,
    onReturnHome: () -> Unit,
    modifier: Modifier = Modifier,
    onExit: () -> Unit = {},
    onClearDocumentHistory: (suspend () -> Unit)? = null,
) {
    val context = LocalContext.current
    val applicationContext = context.applicationContext
    // The key includes whether a callback was passed, so a store exists only when the clear path
    // will need it. If the caller later supplies a callback, the store is replaced by null and the
    // effect below closes the old one.
    val documentSessionStore = remember(applicationContext, onClearDocumentHistory == null) {
        if (onClearDocumentHistory == null) DocumentSessionStore(applicationContext) else null
    }
    // Keyed on the store, so disposal runs when the store changes or the route leaves composition;
    // with a null store the safe call makes it a no-op.
    DisposableEffect(documentSessionStore) {
        onDispose { documentSessionStore?.close() }
    }
    // Until the flow emits, the screen shows the defaults, and the comparisons below diff edits
    // against those defaults.
    val settings by repository.settings.collectAsState(initial = SettingsDefaults.userSettings)
    val scope = rememberCoroutineScope()
    var errorMessage by remember { mutableStateOf<String?>(null) }
    GuardianSettingsScreen(
        settings = settings,
        onSettingsChange = { updated ->
            scope.launch {
                // The setters run one after another. If one throws, earlier writes stay saved and
                // later ones are skipped, so a retry sends only the fields that still differ.
                try {
                    errorMessage = null
                    // Reading the delegated state gives its current value. For example, if only
                    // speechRate moved from 1.0 to 1.2, only setSpeechRate is called.
                    if (updated.magnificationScale != settings.magnificationScale) {
                        repository.setMagnificationScale(updated.magnificationScale)
                    }
                    if (updated.floatingButtonSize != settings.floatingButtonSize) {
                        repository.setFloatingButtonSize(updated.floatingButtonSize)
                    }
                    if (updated.floatingButtonSide != settings.floatingButtonSide) {
                        repository.setFloatingButtonSide(updated.floatingButtonSide)
                    }
                    if (updated.ocrTextSize != settings.ocrTextSize) {
                        repository.setOcrTextSize(updated.ocrTextSize)
                    }
                    if (updated.speechRate != settings.speechRate) {
                        repository.setSpeechRate(updated.speechRate)
                    }
                    if (updated.messageSpeechRate != settings.messageSpeechRate) {
                        repository.setMessageSpeechRate(updated.messageSpeechRate)
                    }
                    if (updated.showKakao != settings.showKakao) {
                        repository.setShowKakao(updated.showKakao)
                    }
                    if (updated.showPhone != settings.showPhone) {
                        repository.setShowPhone(updated.showPhone)
                    }
                    if (updated.showMessages != settings.showMessages) {
                        repository.setShowMessages(updated.showMessages)
                    }
                    if (updated.showContacts != settings.showContacts) {
                        repository.setShowContacts(updated.showContacts)
                    }
                    if (updated.showCamera != settings.showCamera) {
                        repository.setShowCamera(updated.showCamera)
                    }
                    if (updated.showReader != settings.showReader) {
                        repository.setShowReader(updated.showReader)
                    }
                    if (updated.actionGuidanceEnabled != settings.actionGuidanceEnabled) {
                        repository.setActionGuidanceEnabled(updated.actionGuidanceEnabled)
                    }
                    if (updated.readerAutoStart != settings.readerAutoStart) {
                        repository.setReaderAutoStart(updated.readerAutoStart)
                    }
                    if (updated.readerSpeechRate != settings.readerSpeechRate) {
                        repository.setReaderSpeechRate(updated.readerSpeechRate)
                    }
                    // Only enabling history is saved here; disabling goes through DocumentHistoryDisableController.
                    if (
                        updated.readerHistoryEnabled != settings.readerHistoryEnabled &&
                        updated.readerHistoryEnabled
                    ) {
                        repository.setReaderHistoryEnabled(true)
                    }
                } catch (e: Exception) {
                    errorMessage = "설정을 저장하지 못했습니다. 다시 눌러 주세요."
                }
            }
        },
        onReset = {
            scope.launch {
                try {
                    repository.reset()
                    errorMessage = null
                } catch (e: Exception) {
                    errorMessage = "설정을 저장하지 못했습니다. 다시 눌러 주세요."
                }
            }
        },
        onReturnHome = onReturnHome,
        onClearDocumentHistory = {
            scope.launch {
                errorMessage = null
                // A new controller is built for each tap. It gets the clear step and the setter
                // that stores the history flag.
                val controller = DocumentHistoryDisableController(
                    clearSavedHistory = {
                        if (onClearDocumentHistory != null) {
                            onClearDocumentHistory()
                        } else {
                            withContext(Dispatchers.IO) {
                                // The store is created exactly when no callback was passed, so
                                // requireNotNull holds on this branch. The clear runs on the IO
                                // dispatcher to keep it off the main thread.
                                requireNotNull(documentSessionStore).clearSavedDocuments()
                            }
                        }
                    },
                    persistHistoryEnabled = repository::setReaderHistoryEnabled,
                )
                // Only a failed Result sets the message; on success it stays null from the reset
                // above.
                controller.disable().onFailure {
                    errorMessage =
                        "최근 문서 기록을 지우지 못했습니다. 기록 설정은 켜진 상태입니다. 다시 시도해 주세요."
                }
            }
        },
        modifier = modifier,
        errorMessage = errorMessage,
        onExit = onExit,
    )
}
