package com.zenvabex.accessibility.readaloud

import java.util.ArrayDeque

/**
 * A window's node tree flattened in preorder and cut at [MAX_NODES] nodes, so each node's subtree
 * is the run of later nodes deeper than it.
 */
internal class BoundedReadableSnapshot(root: ReadableNodeSnapshot) {
    val nodes: List<IndexedReadableNode>

    init {
        val flattened = ArrayList<IndexedReadableNode>()
        val pending = ArrayDeque<PendingReadableNode>()
        pending.addLast(PendingReadableNode(root, parentIndex = -1, depth = 0))
        while (pending.isNotEmpty() && flattened.size < MAX_NODES) {
            val next = pending.removeLast()
            val index = flattened.size
            flattened += IndexedReadableNode(next.node, index, next.parentIndex, next.depth, order = index)
            // Children are pushed in reverse, so child 0 is taken next.
            for (child in next.node.children.asReversed()) {
                pending.addLast(PendingReadableNode(child, parentIndex = index, depth = next.depth + 1))
            }
        }
        nodes = flattened
    }

    fun nearestAncestorOrSelf(
        index: Int,
        predicate: (ReadableNodeSnapshot) -> Boolean,
    ): IndexedReadableNode? = path(index).firstOrNull { predicate(it.node) }

    /** The node itself and every node below it. */
    fun nodesWithin(node: IndexedReadableNode): List<IndexedReadableNode> {
        var end = node.index + 1
        while (end < nodes.size && nodes[end].depth > node.depth) end++
        return nodes.subList(node.index, end)
    }

    /** Every node from the root down to [index] is visible and none is sensitive. */
    fun isSafePath(index: Int): Boolean =
        path(index).all { it.node.visible && !it.node.isSensitive() }

    fun pathHasSensitiveNode(index: Int): Boolean =
        path(index).any { it.node.isSensitive() }

    /** From the node at [index] up to the root. */
    private fun path(index: Int): Sequence<IndexedReadableNode> =
        generateSequence(nodes.getOrNull(index)) { nodes.getOrNull(it.parentIndex) }

    // Passwords and editable fields may hold what the user typed, so they are never read.
    private fun ReadableNodeSnapshot.isSensitive(): Boolean = password || editable

    companion object {
        const val MAX_NODES = 512
    }
}
