/*
 * Ten stateless singleton objects make up a closed set of speech states, so a `when` over
 * TtsUiState is exhaustive without an `else` branch.
 */
package com.zenvabex.accessibility.tts

sealed interface TtsUiState {
    data object Uninitialized : TtsUiState
    data object Initializing : TtsUiState
    data object Ready : TtsUiState
    data object Speaking : TtsUiState
    data object Finished : TtsUiState
    data object Stopped : TtsUiState
    data object EmptyText : TtsUiState
    data object InitializationFailed : TtsUiState
    data object KoreanUnavailable : TtsUiState
    data object PlaybackFailed : TtsUiState
}
