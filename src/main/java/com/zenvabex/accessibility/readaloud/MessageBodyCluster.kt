/*
 * Holds one non-blank readable text together with its screen bounds.
 */
package com.zenvabex.accessibility.readaloud

internal data class MessageBodyCluster(
    val text: ReadableText,
    val bounds: ScreenRect,
)
