/*
 * Outcome of one recognition: formatted text, no text, or a failure reason.
 */
package com.zenvabex.accessibility.ocr

sealed interface OcrResult {
    data class Success(
        val text: String,
    ) : OcrResult

    data object NoTextFound : OcrResult

    data class Failure(
        val reason: OcrFailure,
    ) : OcrResult

    companion object {
        fun fromRawText(rawText: String): OcrResult {
            val formatted = formatForLowVision(rawText)
            // Text that is empty after formatting, such as only spaces and blank lines, becomes
            // NoTextFound.
            return if (formatted.isBlank()) NoTextFound else Success(formatted)
        }
    }
}
