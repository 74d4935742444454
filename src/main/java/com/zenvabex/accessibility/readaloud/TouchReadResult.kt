/*
 * Outcomes of a touch read: readable text with optional bounds and package name, or one of three
 * outcomes that carry no text.
 */
package com.zenvabex.accessibility.readaloud

internal sealed interface TouchReadResult {
    data class Success(
        val text: ReadableText,
        val bounds: ScreenRect? = null,
        val packageName: String? = null,
    ) : TouchReadResult

    data object Unsupported : TouchReadResult

    data object Sensitive : TouchReadResult

    data object NoText : TouchReadResult
}
