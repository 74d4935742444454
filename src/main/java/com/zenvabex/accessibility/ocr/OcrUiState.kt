package com.zenvabex.accessibility.ocr

/**
 * Idle shows the camera; the other states replace it with the large-text screen.
 */
sealed interface OcrUiState {
    data object Idle : OcrUiState

    data object Capturing : OcrUiState

    data object Processing : OcrUiState

    data class Success(
        val text: String,
        val textSize: OcrTextSize,
    ) : OcrUiState

    data object NoTextFound : OcrUiState

    data class Error(
        val reason: OcrFailure,
    ) : OcrUiState
}
