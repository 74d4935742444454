/*
 * Renders a document reader in Compose whose content depends on the DocumentReadState it is given:
 * a source prompt, a processing label, a full-screen error with recovery buttons, or the reading
 * view. The reading view lists only the current page's sentences, highlights the sentence being
 * spoken, and offers page, sentence and playback buttons that each call a DocumentReadingActions
 * callback. Touch exploration state comes from the system AccessibilityManager unless overridden,
 * and ReaderGesturePolicy uses it to decide whether a double tap anywhere on the screen pauses or
 * resumes. documentOrNull is used both for the default page and for the final branch of the state
 * switch.
 */
package com.zenvabex.accessibility.document

import android.content.Context
import android.view.accessibility.AccessibilityManager
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * By default currentPage is the page of the sentence at speechState.currentSentence. If that index
 * is out of range, it is the first page's index. It is 0 when the document has no pages and when
 * the state carries no document. For example, if currentSentence is 5 and sentence 5 lies on page
 * 2, then 2 is used.
 */
@Composable
fun DocumentReadingScreen(
    state: DocumentReadState,
    speechState: DocumentSpeechState,
    actions: DocumentReadingActions,
    modifier: Modifier = Modifier,
    isPartial: Boolean = false,
    currentPage: Int = documentOrNull(state)?.let { document ->
        document.sentences.getOrNull(speechState.currentSentence)?.pageIndex
            ?: document.pages.firstOrNull()?.index
            ?: 0
    } ?: 0,
    touchExplorationEnabledOverride: Boolean? = null,
) {
    // A non-null override short-circuits the elvis, so the system service is never queried in that
    // case.
    val touchExplorationEnabled = touchExplorationEnabledOverride ?: rememberTouchExplorationEnabled()
    val gestureModifier = if (ReaderGesturePolicy.pauseOnDoubleTap(touchExplorationEnabled)) {
        // Keying pointerInput on the callback restarts the detector when a new onPauseResume
        // instance arrives, so a double tap never calls an outdated lambda.
        Modifier.pointerInput(actions.onPauseResume) {
            detectTapGestures(onDoubleTap = { actions.onPauseResume() })
        }
    } else {
        // When the policy declines, no tap detector is attached at all.
        Modifier
    }

    Surface(modifier = modifier.fillMaxSize().then(gestureModifier)) {
        // RecoverableError is matched before the final branch, so a partial document there is
        // shown with the state's own error rather than speechState.error, and isPartial is forced
        // to true. If a state reaches the final branch without a document, nothing is drawn.
        when {
            state == DocumentReadState.ChoosingSource -> Text("읽을 방법을 선택해 주세요")
            state is DocumentReadState.Processing -> ProcessingContent(state)
            state is DocumentReadState.RecoverableError -> {
                val partial = state.partial
                if (partial == null) {
                    ErrorContent(state.error, actions)
                } else {
                    ReadingContent(
                        document = partial,
                        speechState = speechState,
                        actions = actions,
                        isPartial = true,
                        currentPage = currentPage,
                        recoveryError = state.error,
                    )
                }
            }
            else -> documentOrNull(state)?.let { document ->
                ReadingContent(
                    document = document,
                    speechState = speechState,
                    actions = actions,
                    isPartial = isPartial,
                    currentPage = currentPage,
                    recoveryError = speechState.error,
                )
            }
        }
    }
}

@Composable
private fun ReadingContent(
    document: ReadableDocument,
    speechState: DocumentSpeechState,
    actions: DocumentReadingActions,
    isPartial: Boolean,
    currentPage: Int,
    recoveryError: DocumentReadError? = null,
) {
    // safeDrawing insets keep the list clear of system bars and display cutouts.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing),
        contentPadding = PaddingValues(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item {
            Text(
                document.title,
                style = MaterialTheme.typography.headlineLarge,
                fontWeight = FontWeight.Bold,
            )
        }
        if (isPartial) {
            item { Text("문서의 일부만 읽을 수 있습니다") }
        }
        // Page status and page buttons appear only for documents with more than one page.
        // pagePosition turns the page index into a zero-based position that is shown one-based.
        // For example, position 1 of 3 pages displays as page 2 of 3. The same string is set as
        // contentDescription so it is announced as a single phrase.
        if (document.pages.size > 1) {
            val pagePosition = DocumentPageNavigation.pagePosition(document, currentPage)
            item {
                val pageStatus = "전체 ${document.pages.size}쪽 중 ${pagePosition + 1}쪽"
                Text(
                    pageStatus,
                    modifier = Modifier.semantics { contentDescription = pageStatus },
                )
            }
            item {
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    ReaderControl("이전 쪽", "reader_pdf_previous", actions.onPreviousPage, Modifier.weight(1f))
                    ReaderControl("다음 쪽", "reader_pdf_next", actions.onNextPage, Modifier.weight(1f))
                }
            }
        }
        // Sentences of the current page, keeping their index in the whole document.
        val visibleSentences = document.sentences.withIndex().filter { it.value.pageIndex == currentPage }
        // Two indexes are in play. index counts positions within this page's list and feeds only
        // the test tag. globalIndex counts across the whole document and is what gets compared
        // with currentSentence. For example, the third sentence on a page might be global 12 and
        // still be tagged document_sentence_2.
        itemsIndexed(
            items = visibleSentences,
        ) { index, sentence ->
            val globalIndex = sentence.index
            val text = sentence.value.displayText
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { testTag = "document_sentence_$index" },
                color = if (globalIndex == speechState.currentSentence) {
                    MaterialTheme.colorScheme.primaryContainer
                } else {
                    MaterialTheme.colorScheme.surface
                },
            ) {
                Text(text, modifier = Modifier.padding(16.dp), style = MaterialTheme.typography.bodyLarge)
            }
        }
        // The playback controls are list items after the sentences, so they scroll with the text.
        // The pause/resume label follows speechState.playing.
        item {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                ReaderControl(
                    label = if (speechState.playing) "일시정지" else "계속 읽기",
                    tag = "reader_pause_resume",
                    onClick = actions.onPauseResume,
                )
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    ReaderControl("이전 문장", "reader_previous", actions.onPrevious, Modifier.weight(1f))
                    ReaderControl("다음 문장", "reader_next", actions.onNext, Modifier.weight(1f))
                }
                ReaderControl("다시 읽기", "reader_repeat", actions.onRepeat)
                ReaderControl("처음부터 읽기", "reader_from_start", actions.onFromStart)
                ReaderControl("저장", "reader_save", actions.onSave)
                ReaderControl("읽기 종료", "reader_exit", actions.onExit)
            }
        }
        // A recovery section is appended last, so the reading controls stay usable while an error
        // is shown.
        if (recoveryError != null) {
            item { RecoveryContent(recoveryError, actions) }
        }
    }
}

/**
 * The manager is remembered per context, and the state starts from the current touch exploration
 * value. The effect registers a listener and then reads the value again, which catches a change
 * made between the first read and the registration. The listener is removed when the effect is
 * disposed. With no manager, the result stays false and no listener is added.
 */
@Composable
private fun rememberTouchExplorationEnabled(): Boolean {
    val context = LocalContext.current
    val manager = remember(context) {
        context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
    }
    val enabled = remember(manager) { mutableStateOf(manager?.isTouchExplorationEnabled == true) }
    DisposableEffect(manager) {
        if (manager == null) return@DisposableEffect onDispose {}
        val listener = AccessibilityManager.TouchExplorationStateChangeListener { enabled.value = it }
        manager.addTouchExplorationStateChangeListener(listener)
        enabled.value = manager.isTouchExplorationEnabled
        onDispose { manager.removeTouchExplorationStateChangeListener(listener) }
    }
    return enabled.value
}

@Composable
private fun ReaderControl(
    label: String,
    tag: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The 88 dp minimum height gives large touch targets. Callers in rows pass a weight modifier
    // so that two buttons split the width equally.
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 88.dp)
            .semantics { testTag = tag },
    ) {
        Text(label, style = MaterialTheme.typography.titleLarge)
    }
}

@Composable
private fun ProcessingContent(state: DocumentReadState.Processing) {
    // A null pageIndex gives an empty suffix. Otherwise the zero-based index is shown one-based
    // after the stage's name.
    val page = state.pageIndex?.let { " · ${it + 1}쪽" }.orEmpty()
    Text("${state.stage.name} 처리 중$page")
}

@Composable
private fun ErrorContent(error: DocumentReadError, actions: DocumentReadingActions) {
    // Used only when an error carries no partial document, so the recovery options fill the whole
    // screen.
    Surface(modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
        RecoveryContent(error, actions)
    }
}

@Composable
private fun RecoveryContent(error: DocumentReadError, actions: DocumentReadingActions) {
    // DocumentErrorPresentation.from supplies the spoken message and the list of recovery actions.
    // Each button hands its own action object to onRecovery.
    val presentation = DocumentErrorPresentation.from(error)
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        Text(presentation.spokenMessage, style = MaterialTheme.typography.titleLarge)
        presentation.actions.forEach { action ->
            ReaderControl(action.label, action.testTag, { actions.onRecovery(action) })
        }
    }
}

/**
 * States that carry a document return it. RecoverableError returns its partial, which may be null.
 * Every other state returns null.
 */
internal fun documentOrNull(state: DocumentReadState): ReadableDocument? = when (state) {
    is DocumentReadState.Ready -> state.document
    is DocumentReadState.Reading -> state.document
    is DocumentReadState.Paused -> state.document
    is DocumentReadState.Completed -> state.document
    is DocumentReadState.RecoverableError -> state.partial
    else -> null
}
