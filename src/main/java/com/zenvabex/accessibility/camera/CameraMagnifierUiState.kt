/*
 * Models what the magnifier screen shows: loading, a live preview, a frozen frame, or an error
 * with its text.
 */
package com.zenvabex.accessibility.camera

sealed interface CameraMagnifierUiState {
    data object Loading : CameraMagnifierUiState
    data class Live(
        val zoom: CameraZoom,
        val hasFlash: Boolean,
        val torchEnabled: Boolean,
        val message: String? = null,
    ) : CameraMagnifierUiState
    /**
     * Frozen keeps the same zoom, flash and torch fields as Live and adds the captured frame;
     * message defaults to null in both.
     */
    data class Frozen(
        val zoom: CameraZoom,
        val hasFlash: Boolean,
        val torchEnabled: Boolean,
        val frame: FrozenFrame,
        val message: String? = null,
    ) : CameraMagnifierUiState
    data class Error(val message: String) : CameraMagnifierUiState
}
