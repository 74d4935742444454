package com.zenvabex.accessibility.readaloud

/**
 * Reads the labels inside the message container around the touched node. Without a container
 * the generic profile reads the node.
 */
internal open class BoundedMessageProfile(
    sanitizer: ReadableTextSanitizer,
    private val containerSuffixes: Set<String>,
    private val labelSuffixes: Set<String>,
) : GenericReadableNodeProfile(sanitizer) {
    override fun compose(
        target: IndexedReadableNode,
        snapshot: BoundedReadableSnapshot,
        point: ScreenPoint,
    ): ProfileResult {
        val container = snapshot.nearestAncestorOrSelf(target.index) {
            it.viewId.endsWithAny(containerSuffixes)
        } ?: return super.compose(target, snapshot, point)
        val labels = snapshot.nodesWithin(container).filter { it.node.viewId.endsWithAny(labelSuffixes) }
        if (labels.any { snapshot.pathHasSensitiveNode(it.index) }) return ProfileResult.Sensitive
        return composeInReadingOrder(labels.filter { snapshot.isSafePath(it.index) }, container.node.bounds)
    }
}
