/*
 * Speaks magnification announcements through the TTS coordinator and formats scale values as plain
 * text. announce chooses the message from the speech text by announcement type, then sets the
 * speech rate just before speaking.
 */
package com.zenvabex.accessibility.accessibility

import com.zenvabex.accessibility.tts.TtsCoordinator

import java.math.BigDecimal

class MagnificationResultSpeech(
    private val ttsCoordinator: TtsCoordinator,
    private val text: MagnificationSpeechText,
    private val enabled: () -> Boolean = { true },
    private val speechRate: () -> Float = { 1f },
) : MagnificationResultAnnouncements {
    override fun announce(announcement: MagnificationAnnouncement) {
        // enabled and speechRate are read on each call, so a settings change applies to the next
        // announcement without rebuilding this object.
        if (!enabled()) return
        val message = when (announcement) {
            is MagnificationAnnouncement.ScaleChanged ->
                text.scaleChanged(announcement.actual.scale)
            is MagnificationAnnouncement.Undone ->
                text.undone(announcement.actual.scale)
            is MagnificationAnnouncement.Reset -> text.reset()
        }
        ttsCoordinator.updateSpeechRate(speechRate())
        ttsCoordinator.speakGuidance(message)
    }
}

/**
 * A whole scale such as 3f yields "3" rather than "3.0".
 */
fun formatMagnificationScale(scale: Float): String =
    // Float.toString gives the shortest round-trip text (e.g. 1.1); BigDecimal then
    // strips trailing zeros without any locale-dependent formatting.
    BigDecimal(scale.toString()).stripTrailingZeros().toPlainString()
