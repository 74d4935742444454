package com.zenvabex.accessibility.document

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.zenvabex.accessibility.tts.TtsCoordinator

internal class DocumentReaderDisposer(
    private val coordinator: DocumentReadCoordinator,
    private val tts: TtsCoordinator,
    private val pipeline: DocumentPipeline,
    private val cameraHandoff: InMemoryCameraFrameHandoff,
    private val store: DocumentSessionStore?,
    private val speechControllerState: MutableState<DocumentSpeechController?>,
    private val sessionId: String,
) : DisposableEffectResult {
    /**
     * Speech stops before TTS closes. Pipeline and temporary-session close failures are swallowed
     * so the later steps still run. The session is closed before its store, when there is one.
     */
    override fun dispose() {
        speechControllerState.value?.stop()
        coordinator.close()
        tts.close()
        (pipeline as? AutoCloseable)?.let { runCatching { it.close() } }
        cameraHandoff.close()
        runCatching { store?.closeTemporarySession(sessionId) }
        store?.close()
    }
}
