/*
 * Carries reading position from a stop to a later resume: onStop halts speech, saves page and
 * sentence, and keeps the sentence pending until acceptResume or dismissResume clears it.
 */
package com.zenvabex.accessibility.document

class DocumentReaderLifecycleController(
    private val stopSpeech: () -> Unit,
    private val persistProgress: (pageIndex: Int, sentenceIndex: Int) -> Unit
) {
    private var pendingSentence: Int? = null

    fun onStop(pageIndex: Int, sentenceIndex: Int) {
        stopSpeech()
        persistProgress(pageIndex, sentenceIndex)
        pendingSentence = sentenceIndex
    }

    fun onResume(): DocumentReaderResumePresentation =
        DocumentReaderResumePresentation(showResumePrompt = pendingSentence != null)

    fun acceptResume(resumeFromSentenceStart: (Int) -> Unit): Boolean {
        // Returns false without calling back when nothing is pending, such as on a second accept.
        val sentence = pendingSentence ?: return false
        pendingSentence = null
        resumeFromSentenceStart(sentence)
        return true
    }

    fun dismissResume() {
        pendingSentence = null
    }
}
