package com.zenvabex.accessibility.accessibility

import com.zenvabex.accessibility.tts.TtsCoordinator

class MagnificationResultSpeech(
    private val ttsCoordinator: TtsCoordinator,
    private val text: MagnificationSpeechText,
    private val enabled: () -> Boolean = { true },
    private val speechRate: () -> Float = { 1f },
) : MagnificationResultAnnouncements {
    override fun announce(announcement: MagnificationAnnouncement) {
        // Checked on every call, so toggling takes effect on the next announcement.
        if (!enabled()) return
        val message = when (announcement) {
            is MagnificationAnnouncement.ScaleChanged ->
                text.scaleChanged(announcement.actual.scale)
            is MagnificationAnnouncement.Undone ->
                text.undone(announcement.actual.scale)
            is MagnificationAnnouncement.Reset -> text.reset()
        }
        // The rate is pushed before each utterance so a changed setting applies immediately.
        ttsCoordinator.updateSpeechRate(speechRate())
        ttsCoordinator.speakGuidance(message)
    }
}
