package com.zenvabex.accessibility.readaloud

private data class PendingReadableNode(
    val node: ReadableNodeSnapshot,
    val parentIndex: Int,
    val depth: Int,
)
