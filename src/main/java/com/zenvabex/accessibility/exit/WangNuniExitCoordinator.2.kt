package com.zenvabex.accessibility.exit

import android.content.Context
import com.zenvabex.accessibility.accessibility.WangNuniSessionGate
import com.zenvabex.accessibility.tts.TtsCoordinator
import com.zenvabex.accessibility.tts.TtsUiState
import kotlinx.coroutines.CoroutineScope

/**
 * Builds the coordinator around the given callbacks. The session gate and home navigator receive
 * the application context, not the passed Context.
 */
fun createActivityExitCoordinator(
    context: Context,
    scope: CoroutineScope,
    ttsCoordinator: TtsCoordinator,
    exitAnnouncement: String,
    haptic: ExitHaptic,
    cancelPending: () -> Unit,
    resetMagnification: () -> Unit,
): WangNuniExitCoordinator =
    WangNuniExitCoordinator(
        scope = scope,
        haptic = haptic,
        pendingActions = ExitPendingActions(cancelPending),
        speech = TtsExitSpeech(ttsCoordinator),
        announcement = exitAnnouncement,
        magnificationReset = ExitMagnificationReset(resetMagnification),
        presentation =
            object : ExitPresentation {
                override fun hide() = Unit

                override fun release() = Unit
            },
        sessionGate = WangNuniSessionGate(context.applicationContext),
        cleanup = WangNuniExitCleanupRegistry.instance,
        homeNavigator = AndroidHomeNavigator(context.applicationContext),
    )

/**
 * True once no more exit speech is expected, whether it finished, failed or had empty text. The
 * when has no else branch, so a new TtsUiState will not compile until it is placed here.
 */
internal fun TtsUiState.isExitTerminal(): Boolean =
    when (this) {
        TtsUiState.Finished,
        TtsUiState.KoreanUnavailable,
        TtsUiState.InitializationFailed,
        TtsUiState.PlaybackFailed,
        TtsUiState.EmptyText,
        -> true

        TtsUiState.Uninitialized,
        TtsUiState.Initializing,
        TtsUiState.Ready,
        TtsUiState.Speaking,
        TtsUiState.Stopped,
        -> false
    }
