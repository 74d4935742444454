/*
 * Models three outcomes: success with readable text and bounds, sensitive, or no text.
 */
package com.zenvabex.accessibility.readaloud

internal sealed interface ProfileResult {
    data class Success(
        val text: ReadableText,
        val bounds: ScreenRect,
    ) : ProfileResult
    data object Sensitive : ProfileResult
    data object NoText : ProfileResult
}
