/*
 * Immutable holder for one coverage value and three line and sentence flags.
 */
package com.zenvabex.accessibility.document

data class OcrCompleteness(
    val visibleCoverage: Float,
    val hasFirstLine: Boolean,
    val hasLastLine: Boolean,
    val terminalSentenceComplete: Boolean,
)
