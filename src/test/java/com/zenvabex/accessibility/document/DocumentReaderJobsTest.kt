/*
 * Runs whole reading jobs through MainActivity under Robolectric: open the reader, pick a PDF or
 * image, capture with the camera, save, and listen through shadow TextToSpeech instances. Every
 * test begins with openReader, which gets past the splash and captures both the shared and the
 * reader speech instances. Waiting is done by await, which drives the Compose clock and the wall
 * clock together so background recognition can finish.
 */
package com.zenvabex.accessibility.document

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.view.KeyEvent
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.zenvabex.accessibility.MainActivity
import com.zenvabex.accessibility.host.HostAndroidKeyStore
import com.zenvabex.accessibility.settings.BigEyeSettingsProvider
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * Each job from the app's start: Home, then the reader row. Files come back from the system
 * picker as content URIs served by the shadow content resolver; speech goes to the shadow
 * TextToSpeech, which finishes each utterance when the main looper runs.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h2400dp")
class DocumentReaderJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val activity get() = rule.activity

    /** The app's shared speech, which speaks Home's guidance and the reader's prompt. */
    private lateinit var shared: ShadowTextToSpeech

    /** Returns the reader's own speech. */
    private fun openReader(koreanVoice: Boolean = true): ShadowTextToSpeech {
        HostAndroidKeyStore.install()
        // Without this the Korean voice is unavailable, which the no-voice test relies on by
        // passing false.
        if (koreanVoice) ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN)
        // At this point the last TextToSpeech created is the app's shared one; the reader's own
        // instance exists only after the reader row is clicked, so the two getLast calls return
        // different engines.
        shared = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        shared.onInitListener.onInit(TextToSpeech.SUCCESS)
        // Moves past the splash so Home's reader button is on screen.
        rule.mainClock.advanceTimeBy(SPLASH_MILLIS)
        rule.onNodeWithTag("home_action_reader").performClick()
        await(TIMEOUT) { exists("document_source_pdf") }
        val reader = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        reader.onInitListener.onInit(TextToSpeech.SUCCESS)
        rule.waitForIdle()
        return reader
    }

    /**
     * Moves the Compose clock and runs the main looper, where speech and OCR report back, until
     * the condition holds.
     */
    private fun await(timeoutMillis: Long, condition: () -> Boolean) {
        // The deadline is in wall-clock time because OCR runs on real threads while the Compose
        // clock is driven by hand; each loop steps the Compose clock 50 ms, lets the main looper
        // drain, then sleeps 50 ms of real time before checking again.
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (true) {
            rule.mainClock.advanceTimeBy(POLL_MILLIS)
            rule.waitForIdle()
            if (condition()) return
            // check throws IllegalStateException with this message once the real deadline passes,
            // failing the test.
            check(System.currentTimeMillis() < deadline) { "Condition not met in $timeoutMillis ms" }
            Thread.sleep(POLL_MILLIS)
        }
    }

    /**
     * Counts nodes instead of asserting, so absence returns false inside await instead of failing.
     */
    private fun exists(tag: String) = rule.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Substring match, so part of a longer message or sentence is enough.
     */
    private fun showsText(text: String) =
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * How many times each picked file's content was opened; a retried recognition has to raise it.
     */
    private val reads = mutableMapOf<String, Int>()

    private fun pick(name: String, bytes: ByteArray, mimeType: String) {
        val uri = Uri.parse("content://com.zenvabex.test.files/$name")
        // The supplier runs on every open of the URI, counting it and giving a fresh stream each
        // time.
        shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) {
            reads.merge(name, 1, Int::plus)
            bytes.inputStream()
        }
        // Must follow the click that launched the picker: the request checked here is the next
        // activity started for a result, and it has to be ACTION_OPEN_DOCUMENT offering the
        // expected MIME type.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        assertTrue(request.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES).orEmpty().contains(mimeType))
        // Answers as the picker would, with the file's URI as data.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun openingTheReaderShowsTheSourcesSpeaksThePromptAndGoesBackHome() {
        openReader()
        listOf("document_source_pdf", "document_source_photo", "document_source_camera").forEach {
            rule.onNodeWithTag(it).assertExists()
        }
        // The source prompt goes through the shared speech, not the reader's.
        assertTrue(shared.spokenTextList.contains("읽을 방법을 선택해 주세요"))
        rule.onNodeWithTag("document_source_back").performClick()
        await(TIMEOUT) { exists("home_action_reader") }
        rule.onNodeWithTag("home_action_reader").performClick()
        await(TIMEOUT) { exists("document_source_exit") }
        rule.onNodeWithTag("document_source_exit").performClick()
        // Exit from the source choice finishes the activity instead of going back Home.
        await(TIMEOUT) { activity.isFinishing }
    }

    @Test
    fun aPickedPdfIsReadFromItsTextLayerPageByPageAndAloud() {
        val speech = openReader()
        rule.onNodeWithTag("document_source_pdf").performClick()
        pick("letter.pdf", pdfWithText(activity, "First page says hello.", "Second page costs 1500 won."), "application/pdf")
        // Autostart is on by default: every sentence is spoken, numbers in Korean, and the page
        // shown follows the sentence being read.
        await(TIMEOUT) { speech.spokenTextList.size >= 2 }
        // Two utterances, one per page, since each page's text is a single sentence.
        assertEquals(listOf("First page says hello.", "Second page costs 천오백 won."), speech.spokenTextList)
        // After the second sentence is read, the page indicator shows page 2 of 2.
        await(TIMEOUT) { showsText("전체 2쪽 중 2쪽") }
        // The screen keeps the digits as the file has them.
        rule.onNodeWithText("Second page costs 1500 won.").assertExists()
        // The previous page reads on from its first sentence.
        rule.onNodeWithTag("reader_pdf_previous").performClick()
        await(TIMEOUT) { speech.spokenTextList.size >= 3 }
        assertEquals("First page says hello.", speech.spokenTextList[2])
    }

    @Test
    fun aCorruptOrLockedPdfShowsItsErrorSpeaksItAndOffersAnotherFile() {
        val speech = openReader()
        rule.onNodeWithTag("document_source_pdf").performClick()
        pick("broken.pdf", "not a pdf".toByteArray(), "application/pdf")
        await(TIMEOUT) { showsText("PDF 파일이 손상되어") }
        // The error message is the only utterance: nothing from the broken file is read.
        assertEquals(listOf("PDF 파일이 손상되어 열 수 없습니다. 다른 파일을 선택해 주세요."), speech.spokenTextList)
        rule.onNodeWithTag("recovery_choose_another_file").performClick()
        // Choosing another file reopens the picker, so pick can answer it.
        pick("locked.pdf", pdfWithText(activity, "Secret.", password = "1234"), "application/pdf")
        await(TIMEOUT) { showsText("비밀번호로 보호된 PDF") }
        // Exit from the error returns to the source choice, not Home.
        rule.onNodeWithTag("recovery_exit").performClick()
        await(TIMEOUT) { exists("document_source_pdf") }
    }

    @Test
    fun aPickedPhotoIsRecognizedAndShownForReading() {
        openReader()
        rule.onNodeWithTag("document_source_photo").performClick()
        pick("page.png", textBitmap("READING GLASSES HELP.", "CALL 1234 TODAY.").png(), "image/*")
        // Real recognition of the rendered bitmap can be slow, hence the longer OCR_TIMEOUT.
        await(OCR_TIMEOUT) { showsText("GLASSES") }
        assertTrue(showsText("TODAY"))
    }

    @Test
    fun theCameraCapturesByItsButtonAndByAVolumeKey() {
        val speech = openReader()
        // Permission is granted before the camera source is chosen.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        rule.onNodeWithTag("document_source_camera").performClick()
        await(TIMEOUT) { exists("document_capture") }
        rule.onNodeWithTag("document_capture").performClick()
        await(TIMEOUT) { speech.spokenTextList.contains(CAPTURE_FAILED) }
        // The host's PreviewView has no camera stream, so its snapshot is empty and the shot fails;
        // a failed shot lets the next one through.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        // The count reaching two shows that the button shot and the volume-key shot were each
        // announced.
        await(TIMEOUT) { speech.spokenTextList.count { it == "촬영합니다" } == 2 }
    }

    @Test
    fun readingControlsMoveThroughTheSentencesAtTheReaderRate() {
        val speech = openReader()
        // No utterance finishes, so each control's effect stays in view.
        ShadowTextToSpeech.getLastTextToSpeechInstance().setOnUtteranceProgressListener(null)
        rule.onNodeWithTag("document_source_pdf").performClick()
        pick("three.pdf", pdfWithText(activity, "One is first. Two comes next. Three ends it."), "application/pdf")
        await(TIMEOUT) { speech.spokenTextList.isNotEmpty() }
        listOf("reader_pause_resume", "reader_pause_resume", "reader_next", "reader_next", "reader_previous",
            "reader_repeat", "reader_from_start").forEach { rule.onNodeWithTag(it).performClick() }
        rule.onNodeWithTag("document_sentence_0").performTouchInput { doubleClick() }
        rule.waitForIdle()
        // Double-tapping a sentence adds no utterance here, and the engine ends stopped.
        assertTrue(speech.isStopped)
        assertEquals(
            listOf("One is first.", "One is first.", "Two comes next.", "Three ends it.", "Two comes next.",
                "Two comes next.", "One is first."),
            speech.spokenTextList,
        )
        // The rate is read by reflection from TextToSpeech's private mParams bundle under the key
        // rate; the reader is expected to have set 70.
        val parameters = TextToSpeech::class.java.getDeclaredField("mParams").apply { isAccessible = true }
        assertEquals(70, (parameters.get(ShadowTextToSpeech.getLastTextToSpeechInstance()) as Bundle).getInt("rate"))
    }

    @Test
    fun aPhotoWithoutTextIsRecognizedAgainOrRetakenAndWithoutCameraPermissionPicked() {
        openReader()
        rule.onNodeWithTag("document_source_photo").performClick()
        pick("blank.png", textBitmap().png(), "image/*")
        await(OCR_TIMEOUT) { showsText("찾은 글자가 부족합니다") }
        // The count before retrying proves the retry opens the file again instead of reusing the
        // earlier result.
        val readsBefore = reads.getValue("blank.png")
        rule.onNodeWithTag("recovery_retry_recognition").performClick()
        await(OCR_TIMEOUT) { reads.getValue("blank.png") > readsBefore && showsText("찾은 글자가 부족합니다") }
        rule.onNodeWithTag("recovery_retake_photo").performClick()
        // No camera permission was granted in this test, so the camera screen offers choosing an
        // image instead.
        await(TIMEOUT) { exists("document_camera_choose_image") }
        rule.onNodeWithTag("document_camera_choose_image").performClick()
        pick("page.png", textBitmap("READING GLASSES HELP.", "CALL 1234 TODAY.").png(), "image/*")
        await(OCR_TIMEOUT) { showsText("GLASSES") }
    }

    @Test
    fun withoutAKoreanVoiceTheDocumentStaysShownAndTheSpeechSettingsAreOffered() {
        openReader(koreanVoice = false)
        rule.onNodeWithTag("document_source_pdf").performClick()
        pick("note.pdf", pdfWithText(activity, "Nothing is spoken."), "application/pdf")
        await(TIMEOUT) { showsText("한국어 음성 데이터가 준비되지 않았습니다") }
        rule.onNodeWithText("Nothing is spoken.").assertExists()
        rule.onNodeWithTag("recovery_open_speech_settings").performClick()
        // The recovery opens the system TTS settings screen by its action string.
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(activity.application).nextStartedActivity.action)
    }

    @Test
    fun aSentenceThatFailsTwiceOffersToHearItAgain() {
        val speech = openReader()
        // Every utterance fails where it would have finished.
        val engine = ShadowTextToSpeech.getLastTextToSpeechInstance()
        val listener = speech.utteranceProgressListener
        engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String) = listener.onStart(utteranceId)
            override fun onDone(utteranceId: String) = listener.onError(utteranceId, TextToSpeech.ERROR_OUTPUT)
            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String) = listener.onError(utteranceId, TextToSpeech.ERROR_OUTPUT)
        })
        rule.onNodeWithTag("document_source_pdf").performClick()
        pick("one.pdf", pdfWithText(activity, "Only this sentence."), "application/pdf")
        await(TIMEOUT) { exists("recovery_repeat_sentence") }
        val explanation = "현재 문장을 한 번 다시 읽었지만 음성 재생을 계속할 수 없습니다."
        // The sentence is tried twice, then the explanation is spoken; it is listed even though it
        // fails too.
        assertEquals(listOf("Only this sentence.", "Only this sentence.", explanation), speech.spokenTextList)
        rule.onNodeWithTag("recovery_repeat_sentence").performClick()
        // Clicking the recovery speaks again, so the list grows past three.
        await(TIMEOUT) { speech.spokenTextList.size > 3 }
    }

    /** Picks a one-page PDF, pauses its reading and presses "저장". */
    private fun pickAndSave(name: String, text: String) {
        // No utterance finishes, so the reading stays on its first sentence.
        ShadowTextToSpeech.getLastTextToSpeechInstance().setOnUtteranceProgressListener(null)
        rule.onNodeWithTag("document_source_pdf").performClick()
        pick(name, pdfWithText(activity, text), "application/pdf")
        // reader_save appearing marks the document as loaded.
        await(TIMEOUT) { exists("reader_save") }
        // Reading outranks the spoken confirmation, so it is paused first.
        rule.onNodeWithTag("reader_pause_resume").performClick()
        rule.onNodeWithTag("reader_save").performClick()
    }

    @Test
    fun aSavedDocumentIsListedInTheSourceChoiceAndReopensFromItsText() {
        val speech = openReader()
        pickAndSave("kept.pdf", "Kept for later.")
        await(TIMEOUT) { "문서를 저장했습니다" in speech.spokenTextList }
        rule.onNodeWithTag("reader_exit").performClick()
        // The saved document appears as the first saved entry in the source choice.
        await(TIMEOUT) { exists("document_saved_0") }
        rule.onNodeWithTag("document_saved_0").performClick()
        await(TIMEOUT) { showsText("Kept for later.") }
    }

    @Test
    fun withHistoryOffASaveIsRefusedAloudAndStoresNothing() {
        val settings = BigEyeSettingsProvider.repository(activity)
        // Set before the reader opens, so the reader starts with history off.
        runBlocking { settings.setReaderHistoryEnabled(false) }
        val speech = openReader()
        pickAndSave("private.pdf", "Not for keeping.")
        await(TIMEOUT) { "문서를 저장하지 못했습니다" in speech.spokenTextList }
        // A fresh DocumentSessionStore over the activity finds no saved document.
        assertTrue(DocumentSessionStore(activity).savedDocuments().isEmpty())
        // Restores the settings so the change does not carry into later tests.
        runBlocking { settings.reset() }
    }

    private companion object {
        /**
         * Compose time skipped past the splash before Home is used.
         */
        const val SPLASH_MILLIS = 3_500L
        const val TIMEOUT = 10_000L
        /**
         * OCR waits get a minute because recognition runs for real.
         */
        const val OCR_TIMEOUT = 60_000L
        /**
         * Each await step advances the Compose clock by this much and then sleeps as long in real
         * time.
         */
        const val POLL_MILLIS = 50L
        const val CAPTURE_FAILED = "촬영하지 못했습니다. 다시 촬영해 주세요"
    }
}
