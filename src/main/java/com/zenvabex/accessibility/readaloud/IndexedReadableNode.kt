/*
 * Pairs a node snapshot with its integer index, parent index, depth and order positions.
 */
package com.zenvabex.accessibility.readaloud

internal data class IndexedReadableNode(
    val node: ReadableNodeSnapshot,
    val index: Int,
    val parentIndex: Int,
    val depth: Int,
    val order: Int,
)
