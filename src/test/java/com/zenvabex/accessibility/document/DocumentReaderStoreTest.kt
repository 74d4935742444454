/*
 * Composes DocumentReaderRoute directly in a plain ComponentActivity with a store built by the
 * test, so saving, progress and temporary sessions can be checked on disk through the same store
 * the route created. The document picker is replaced by an ActivityResultRegistry that answers
 * every launch at once with a fixed URI. A settable now drives the store's clock, and lifecycle
 * moves on the activity scenario make the route save its progress.
 */
package com.zenvabex.accessibility.document

import android.content.Context
import android.net.Uri
import android.speech.tts.TextToSpeech
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.core.app.ActivityOptionsCompat
import androidx.lifecycle.Lifecycle
import java.io.ByteArrayInputStream
import java.io.File
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * The reader route as the app composes it, with its store over the app's own file operations and
 * the host's Android Keystore stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class DocumentReaderStoreTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Collects the URIs the store takes read grants for; a save must leave exactly the picked one.
     */
    private val grants = HeldGrants()
    private var now = 0L
    /**
     * Set by createSessionStore, so tests read back through the very store the route opened.
     */
    private var routeStore: DocumentSessionStore? = null
    /**
     * Compose state: setting it false removes the route from composition, which is how the session
     * test closes the reader.
     */
    private var readerShown by mutableStateOf(true)
    private val context: Context get() = compose.activity.applicationContext
    /**
     * Always the newest engine's list, so after showReader it is the route's reader speech.
     */
    private val spoken get() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList
    private val lastSpoken get() = spoken.lastOrNull().orEmpty()

    private fun newStore() =
        DocumentSessionStore(documentSessionFiles(context.filesDir, context.cacheDir, grants), clock = { now })

    @Before
    fun setUp() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN)
    }

    private fun showReader(picked: Uri? = null) {
        val registry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(
                requestCode: Int,
                contract: ActivityResultContract<I, O>,
                input: I,
                options: ActivityOptionsCompat?,
            ) {
                // Any launch, whatever its contract, is answered at once with picked, which may be
                // null.
                dispatchResult(requestCode, picked)
            }
        }
        val owner = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = registry
        }
        compose.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) {
                if (readerShown) {
                    DocumentReaderRoute(
                        onBack = {},
                        onExitApp = {},
                        onReaderStarted = {},
                        readerHistoryEnabled = true,
                        createSessionStore = { newStore().also { routeStore = it } },
                    )
                }
            }
        }
        compose.runOnIdle {
            val engine = ShadowTextToSpeech.getLastTextToSpeechInstance()
            shadowOf(engine).onInitListener.onInit(TextToSpeech.SUCCESS)
            // A sentence is still being spoken while the test looks: no utterance finishes.
            engine.setOnUtteranceProgressListener(null)
        }
    }

    /**
     * Each document is saved 10 ms after the previous one, so later arguments are newer; use
     * closes the store when done.
     */
    private fun seed(vararg documents: Pair<String, String>) = newStore().use { store ->
        store.startTemporarySession("seed")
        documents.forEach { (id, text) ->
            now += 10
            store.save(readableDocument(id, text), "seed")
        }
    }

    private fun waitForTag(tag: String) = compose.waitUntil(5_000) {
        // Polls for up to 5 s; runCatching turns a missing node into false.
        runCatching { compose.onNodeWithTag(tag).assertExists() }.isSuccess
    }

    private fun clickReaderControl(tag: String) {
        // The route's content scrolls, so the control is brought into view before the click;
        // exactly one scrollable node is expected.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasTestTag(tag))
        compose.onNodeWithTag(tag).performClick()
    }

    @Test
    fun saveKeepsThePickedPdfItsTextAndItsReadGrant() {
        val picked = Uri.parse("content://com.example.files/document/7")
        val pdf = pdfWithText(context, "Hello reader. This page is saved.")
        shadowOf(context.contentResolver).registerInputStreamSupplier(picked) { ByteArrayInputStream(pdf) }
        showReader(picked)
        // The registry answers the picker with picked straight away.
        compose.onNodeWithTag("document_source_pdf").performClick()
        waitForTag("document_sentence_0")
        clickReaderControl("reader_save")
        // waitForIdle inside the condition lets the save and its spoken confirmation finish
        // between checks.
        compose.waitUntil(5_000) { compose.waitForIdle(); "문서를 저장했습니다" in spoken }
        val record = routeStore!!.savedDocuments().single()
        assertEquals(picked.toString(), record.sourceUri)
        assertEquals(setOf(picked.toString()), grants.uris)
        assertTrue(routeStore!!.generatedText(record.id)!!.contains("Hello reader."))
    }

    @Test
    fun leavingKeepsTheSentenceAndComingBackOffersToResumeThere() {
        seed("letter" to "첫 문장입니다. 둘째 문장입니다. 셋째 문장입니다.")
        showReader()
        waitForTag("document_saved_0")
        compose.onNodeWithTag("document_saved_0").performScrollTo().performClick()
        waitForTag("document_sentence_2")
        // Next moves the reading from sentence 0 to sentence 1 on page 0.
        clickReaderControl("reader_next")
        compose.waitForIdle()
        // Going to CREATED stops the activity, and by then progress (page 0, sentence 1) has been
        // saved.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        assertEquals(DocumentProgress(0, 1), routeStore!!.loadProgress("letter"))
        // Back, then away again before answering: the sentence stays where the reading stopped.
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitForIdle()
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        assertEquals(DocumentProgress(0, 1), routeStore!!.loadProgress("letter"))
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        val spokenBefore = spoken.size
        // Accepting the resume offer speaks exactly one more utterance, the second sentence.
        compose.onNodeWithTag("reader_resume_accept").performClick()
        compose.runOnIdle {
            assertEquals(spokenBefore + 1, spoken.size)
            assertTrue(lastSpoken, lastSpoken.contains("둘째"))
        }
    }

    @Test
    fun savedDocumentsAreListedNewestFirstAndReopenAtTheirSavedSentence() {
        // older is saved at now 10 and newer at 20, so newer is listed first as document_saved_0.
        seed("older" to "첫 문장입니다. 둘째 문장입니다. 셋째 문장입니다.", "newer" to "새 문서입니다.")
        // Progress at sentence 2 is written before the route opens, so reopening older starts on
        // its third sentence.
        newStore().use { it.saveProgress("older", pageIndex = 0, sentenceIndex = 2) }
        showReader()
        waitForTag("document_saved_1")
        compose.onNodeWithTag("document_saved_0").assertTextEquals("제목 newer")
        compose.onNodeWithTag("document_saved_1").performScrollTo().performClick()
        compose.waitUntil(5_000) { compose.waitForIdle(); spoken.isNotEmpty() }
        // Only that sentence is spoken, not the document from its start.
        assertEquals(1, spoken.size)
        assertTrue(lastSpoken, lastSpoken.contains("셋째"))
    }

    @Test
    fun theReaderHoldsATemporarySessionWhileOpenAndDropsExpiredOnes() {
        val expired = newStore().use { it.startTemporarySession("earlier run") }
        // A session started at now 0 counts as expired once the clock reaches exactly the default
        // lifetime.
        now = DocumentSessionStore.DEFAULT_TEMPORARY_SESSION_LIFETIME_MILLIS
        showReader()
        val sessions = File(context.cacheDir, "document_reader")
        compose.runOnIdle {
            assertFalse(expired.exists())
            // Only the route's own temporary session is left in the cache directory.
            assertEquals(1, sessions.list()!!.size)
            readerShown = false
        }
        // Removing the route from composition deletes its session.
        compose.runOnIdle { assertEquals(0, sessions.list()!!.size) }
    }
}
