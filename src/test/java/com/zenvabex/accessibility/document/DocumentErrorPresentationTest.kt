/*
 * Renders DocumentReadingScreen from Compose state that the test reassigns, checking that each
 * error shows its message and recovery buttons and that clicks reach onRecovery as
 * DocumentRecoveryAction values in order. One composition is reused: changing state or speech
 * recomposes it, going from an error with no document, to an error over a partial document, to a
 * speech failure on a ready one.
 */
package com.zenvabex.accessibility.document

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class DocumentErrorPresentationTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun anErrorShowsItsMessageAndRecoveriesBesideWhateverCanStillBeRead() {
        val chosen = mutableListOf<DocumentRecoveryAction>()
        val document = ReadableDocument(
            "doc", "사진 문서", listOf(DocumentPage(0, emptyList())),
            listOf(DocumentSentence("s0", "찾은 문장.", "찾은 문장.", 0)),
        )
        // Starts with no document, so only the error and its recoveries can be shown.
        var state by mutableStateOf<DocumentReadState>(DocumentReadState.RecoverableError(DocumentReadError.OutOfMemory, null))
        var speech by mutableStateOf(DocumentSpeechState())
        rule.setContent {
            DocumentReadingScreen(
                state = state,
                speechState = speech,
                actions = DocumentReadingActions.none().copy(onRecovery = { chosen += it }),
                touchExplorationEnabledOverride = true,
            )
        }
        // The expected text comes from DocumentErrorPresentation itself, so it follows any change
        // of wording.
        rule.onNodeWithText(DocumentErrorPresentation.from(DocumentReadError.OutOfMemory).spokenMessage).assertExists()
        // OutOfMemory without a document offers these three recoveries; the order of clicks is the
        // order asserted below.
        listOf("recovery_retry_smaller", "recovery_choose_another_file", "recovery_exit").forEach {
            rule.onNodeWithTag(it).performClick()
        }
        assertEquals(
            listOf(DocumentRecoveryAction.RetrySmaller, DocumentRecoveryAction.ChooseAnotherFile, DocumentRecoveryAction.Exit),
            chosen,
        )

        // A partial document stays readable, marked partial, with the error's recoveries below it.
        state = DocumentReadState.RecoverableError(DocumentReadError.NoText, document)
        rule.onNodeWithText("찾은 문장.").assertExists()
        rule.onNodeWithText("문서의 일부만 읽을 수 있습니다").assertExists()
        rule.onNodeWithTag("recovery_retry_recognition").assertExists()

        // A speech failure on a ready document offers to hear the sentence again.
        state = DocumentReadState.Ready(document)
        // The playback error rides on the speech state, while the read state stays Ready.
        speech = DocumentSpeechState(error = DocumentReadError.PlaybackFailed)
        rule.onNodeWithTag("recovery_repeat_sentence").performClick()
        assertEquals(DocumentRecoveryAction.RepeatSentence, chosen.last())
    }
}
