/*
 * Wraps the platform TextToSpeech service behind TtsEngine, and every public method is
 * synchronized on the instance so the engine, the listener and the shutdown flags change together.
 * initialize builds a new TextToSpeech, forwards its utterance progress to the listener, reports
 * whether Korean is available, and wraps the engine in a shutdown platform. Speak, stop, rate,
 * pitch and voice calls act on that engine until shutdown completes; after that, they and
 * initialize do nothing. shutdown stops and then shuts down the engine through the platform, and
 * it can be called again to retry a failed shutdown.
 */
package com.zenvabex.accessibility.tts

import android.content.Context
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.zenvabex.accessibility.tts.TtsVoicePreferenceResult.PreferredVoiceSelected
import com.zenvabex.accessibility.tts.TtsVoicePreferenceResult.SystemKoreanFallback
import java.util.Locale

internal class AndroidTtsEngine private constructor(
    private val context: Context?,
    private var shutdownPlatform: AndroidTtsShutdownPlatform?,
) : TtsEngine {
    constructor(context: Context) : this(context = context, shutdownPlatform = null)

    // Without a Context this engine cannot be initialized; only shutdown is usable.
    internal constructor(shutdownPlatform: AndroidTtsShutdownPlatform) : this(
        context = null,
        shutdownPlatform = shutdownPlatform,
    )

    private var tts: TextToSpeech? = null

    private var listener: TtsEngineListener? = null

    /**
     * Set once the first shutdown attempt has called stop, so a retried shutdown goes straight to
     * the platform's shutdown.
     */
    private var shutdownStopAttempted = false
    private var shutdownComplete = false

    override val maxInputLength: Int
        get() = TextToSpeech.getMaxSpeechInputLength()

    @Synchronized
    override fun initialize(listener: TtsEngineListener) {
        // Once shutdown has completed, the engine cannot be initialized again.
        if (shutdownComplete) return
        // Any earlier engine is stopped and released before a new one replaces it.
        tts?.stop()
        tts?.shutdown()
        tts = null
        shutdownPlatform = null
        this.listener = listener

        val appContext = context ?: error("A Context is required to initialize Android TTS.")
        tts = TextToSpeech(appContext) { status ->
            val engine = tts
            if (status != TextToSpeech.SUCCESS || engine == null) {
                listener.onInitializationFailed()
                return@TextToSpeech
            }

            engine.setOnUtteranceProgressListener(
                object : UtteranceProgressListener() {
                    override fun onStart(utteranceId: String) {
                        listener.onStart(utteranceId)
                    }

                    override fun onDone(utteranceId: String) {
                        listener.onDone(utteranceId)
                    }

                    @Deprecated("Deprecated by Android")
                    override fun onError(utteranceId: String) {
                        listener.onError(utteranceId)
                    }

                    // Both error overloads make the same listener call, and the error code is
                    // dropped.
                    override fun onError(utteranceId: String, errorCode: Int) {
                        listener.onError(utteranceId)
                    }
                },
            )

            // Any of the three available codes counts as Korean support; a missing-data or
            // unsupported result goes to onKoreanUnavailable.
            when (engine.setLanguage(Locale.KOREAN)) {
                TextToSpeech.LANG_AVAILABLE,
                TextToSpeech.LANG_COUNTRY_AVAILABLE,
                TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE,
                ->
                    listener.onReady()
                else -> listener.onKoreanUnavailable()
            }
        }
        shutdownPlatform = tts?.let(::TextToSpeechShutdownPlatform)
    }

    @Synchronized
    override fun speak(text: String, utteranceId: String): Boolean {
        val engine = tts ?: return false
        if (shutdownComplete || text.isBlank()) return false
        // QUEUE_FLUSH discards whatever is playing or queued, and true means only that the request
        // was accepted; completion arrives through the listener.
        return engine.speak(
            text,
            TextToSpeech.QUEUE_FLUSH,
            Bundle(),
            utteranceId,
        ) == TextToSpeech.SUCCESS
    }

    @Synchronized
    override fun stop() {
        if (!shutdownComplete) tts?.stop()
    }

    @Synchronized
    override fun setSpeechRate(rate: Float): Boolean =
        !shutdownComplete && tts?.setSpeechRate(rate) == TextToSpeech.SUCCESS

    @Synchronized
    override fun setPitch(pitch: Float): Boolean =
        !shutdownComplete && tts?.setPitch(pitch) == TextToSpeech.SUCCESS

    @Synchronized
    override fun preferKoreanVoice(): TtsVoicePreferenceResult {
        val engine = tts ?: return SystemKoreanFallback
        if (shutdownComplete) return SystemKoreanFallback
        return try {
            val voices = engine.voices.orEmpty()
            val metadata = voices.map { voice ->
                TtsVoiceMetadata(
                    id = voice.name,
                    languageTag = voice.locale.toLanguageTag(),
                    features = voice.features.orEmpty(),
                    requiresNetwork = voice.isNetworkConnectionRequired,
                )
            }
            val selected = selectReliableKoreanFemaleVoice(metadata) ?: return SystemKoreanFallback
            // Selection works on metadata copies, so the platform Voice is found again by its
            // name.
            val voice = voices.firstOrNull { it.name == selected.id } ?: return SystemKoreanFallback
            if (engine.setVoice(voice) == TextToSpeech.SUCCESS) {
                PreferredVoiceSelected
            } else {
                SystemKoreanFallback
            }
        } catch (_: RuntimeException) {
            SystemKoreanFallback
        }
    }

    @Synchronized
    override fun shutdown() {
        if (shutdownComplete) return

        val platform = shutdownPlatform
        // With no platform, nothing was initialized, so shutdown only marks itself complete.
        if (platform == null) {
            shutdownComplete = true
            tts = null
            listener = null
            return
        }

        var firstFailure: Throwable? = null

        if (!shutdownStopAttempted) {
            shutdownStopAttempted = true
            try {
                platform.stop()
            } catch (error: Throwable) {
                firstFailure = error
            }
        }

        try {
            platform.shutdown()
            shutdownComplete = true
            shutdownPlatform = null
            tts = null
            listener = null
        } catch (error: Throwable) {
            // If both calls throw, the stop failure is thrown with the shutdown failure
            // suppressed. The identity case skips addSuppressed, which rejects self-suppression.
            when (firstFailure) {
                null -> firstFailure = error
                error -> Unit
                else -> firstFailure.addSuppressed(error)
            }
        }

        // State is cleared only when the platform's shutdown succeeded, so a failure leaves
        // shutdownComplete false and a later call retries shutdown alone.
        firstFailure?.let { throw it }
    }
}
