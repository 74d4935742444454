/*
 * Pairs a node snapshot with an integer parent index and depth.
 */
package com.zenvabex.accessibility.readaloud

internal data class PendingReadableNode(
    val node: ReadableNodeSnapshot,
    val parentIndex: Int,
    val depth: Int,
)
