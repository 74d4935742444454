/*
 * Final adaptive OCR outcome: merged blocks, completeness, partial flag, attempts tried.
 */
package com.zenvabex.accessibility.document

internal data class AdaptiveOcrResult(
    val blocks: List<RecognizedBlock>,
    val completeness: OcrCompleteness,
    val isPartial: Boolean,
    val attempts: List<OcrAttempt>,
)
