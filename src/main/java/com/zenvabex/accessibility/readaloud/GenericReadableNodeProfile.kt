package com.zenvabex.accessibility.readaloud

/**
 * Reads the touched node's own text, or else the safe texts inside it in reading order. Any
 * sensitive node on its path or inside it refuses the read.
 */
internal open class GenericReadableNodeProfile(
    protected val sanitizer: ReadableTextSanitizer,
) : ReadableNodeProfile {
    override fun compose(
        target: IndexedReadableNode,
        snapshot: BoundedReadableSnapshot,
        point: ScreenPoint,
    ): ProfileResult {
        val subtree = snapshot.nodesWithin(target)
        if (subtree.any { snapshot.pathHasSensitiveNode(it.index) }) return ProfileResult.Sensitive
        if (!snapshot.isSafePath(target.index)) return ProfileResult.NoText
        target.node.readable()?.let { return ProfileResult.Success(it, target.node.bounds) }
        return composeInReadingOrder(subtree.filter { snapshot.isSafePath(it.index) }, target.node.bounds)
    }

    /** Joins the nodes' distinct texts, top to bottom, then left to right. */
    protected fun composeInReadingOrder(nodes: List<IndexedReadableNode>, bounds: ScreenRect): ProfileResult {
        val text = sanitizer.compose(
            nodes.sortedWith(
                compareBy<IndexedReadableNode> { it.node.bounds.top }
                    .thenBy { it.node.bounds.left }
                    .thenBy { it.order },
            ).mapNotNull { it.node.readable()?.value },
        ) ?: return ProfileResult.NoText
        return ProfileResult.Success(text, bounds)
    }

    /** The node's text, or else its content description. */
    protected fun ReadableNodeSnapshot.readable(): ReadableText? =
        (sanitizer.sanitize(text) ?: sanitizer.sanitize(contentDescription))?.let(::ReadableText)
}
