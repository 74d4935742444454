package com.zenvabex.accessibility.readaloud

private data class MessageBodyCluster(
    val text: ReadableText,
    val bounds: ScreenRect,
)
