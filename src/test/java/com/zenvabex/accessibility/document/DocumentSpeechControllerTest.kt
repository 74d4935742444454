/*
 * Drives DocumentSpeechController through a fake DocumentSpeechPort that records each spoken text
 * and completion callback and counts stop calls. A test decides when an utterance finishes or
 * fails by invoking a stored callback. The controller reads three sentences, and the asserts show
 * that their speech text, not their display text, reaches the port.
 */
package com.zenvabex.accessibility.document

import com.zenvabex.accessibility.tts.SpeechCompletion
import com.zenvabex.accessibility.tts.SpeechPriority
import org.junit.Assert.assertEquals
import org.junit.Test

class DocumentSpeechControllerTest {
    private val spoken = mutableListOf<String>()
    private val completions = mutableListOf<(SpeechCompletion) -> Unit>()
    private var stops = 0
    private var accepts = true
    /**
     * Checks that every request uses the DocumentRead priority. accepts sets what speakPriority
     * returns, so a test can make the port refuse.
     */
    private val port = object : DocumentSpeechPort {
        override fun speakPriority(text: String, priority: SpeechPriority, onCompletion: (SpeechCompletion) -> Unit): Boolean {
            assertEquals(SpeechPriority.DocumentRead, priority)
            spoken += text
            completions += onCompletion
            return accepts
        }

        override fun stopPriority(priority: SpeechPriority) {
            stops++
        }
    }
    private val controller = DocumentSpeechController(
        port,
        listOf("하나.", "둘.", "셋.").mapIndexed { index, text -> DocumentSentence("s$index", text, "말 $text", 0) },
    )

    @Test
    fun theSentenceMovesOnOnlyAfterItFinishesAndTheLastOneCompletes() {
        controller.playFrom(1)
        assertEquals(DocumentSpeechState(currentSentence = 1, playing = true), controller.state.value)
        // Finishing sentence 1 starts sentence 2. Finishing the last sentence keeps the index on
        // it, sets completed and clears playing.
        completions.last()(SpeechCompletion.Finished)
        completions.last()(SpeechCompletion.Finished)
        assertEquals(listOf("말 둘.", "말 셋."), spoken)
        assertEquals(DocumentSpeechState(currentSentence = 2, completed = true), controller.state.value)
    }

    @Test
    fun aFailedSentenceIsRetriedOnceThenPlaybackFails() {
        controller.playFrom(0)
        // The first failure repeats the same sentence once. The second failure ends playback with
        // PlaybackFailed and nothing more is spoken.
        completions.last()(SpeechCompletion.Failed)
        assertEquals(listOf("말 하나.", "말 하나."), spoken)
        completions.last()(SpeechCompletion.Failed)
        assertEquals(DocumentReadError.PlaybackFailed, controller.state.value.error)
        assertEquals(2, spoken.size)
        // A refused speak counts as a failure too.
        accepts = false
        // With the port refusing, repeatCurrent speaks twice, the attempt and one retry, before
        // reporting PlaybackFailed again.
        controller.repeatCurrent()
        assertEquals(4, spoken.size)
        assertEquals(DocumentReadError.PlaybackFailed, controller.state.value.error)
    }

    @Test
    fun pauseStopsTheEngineAndIgnoresTheOldUtteranceAndResumeRestartsTheSentence() {
        controller.playFrom(0)
        // next speaks sentence 1, so the first stored callback now belongs to an utterance that
        // has been replaced.
        controller.next()
        val interrupted = completions.first()
        controller.pause()
        // A late completion from the replaced utterance does not advance the controller, which
        // stays paused on sentence 1.
        interrupted(SpeechCompletion.Finished)
        assertEquals(DocumentSpeechState(currentSentence = 1, paused = true), controller.state.value)
        assertEquals(2, stops)
        // resume speaks sentence 1 again from its start, and previous then speaks sentence 0.
        // These are the last two entries of spoken.
        controller.resume()
        controller.previous()
        assertEquals(listOf("말 하나.", "말 둘.", "말 둘.", "말 하나."), spoken)
    }
}
