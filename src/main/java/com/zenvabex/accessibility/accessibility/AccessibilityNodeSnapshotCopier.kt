/*
 * Converts a live accessibility node tree into an immutable ReadableNodeSnapshot in two passes.
 * The first pass walks depth-first with a pending stack and flattens each node into a CapturedNode
 * that stores its parent's position in the captured list. It reads every field while the node is
 * open and closes the node before moving on. The second pass walks that list backwards and links
 * the snapshots together without touching any live node.
 */
package com.zenvabex.accessibility.accessibility

import com.zenvabex.accessibility.readaloud.ReadableNodeSnapshot
import com.zenvabex.accessibility.readaloud.ScreenRect
import java.util.ArrayDeque
import java.util.IdentityHashMap

/**
 * Copies an opened [AccessibilityNodeSnapshot] tree into a [ReadableNodeSnapshot], then closes the
 * receiver and every child it opened, whether the copy succeeded or failed.
 *
 * The copier uses an explicit stack, with at most 512 levels and 512 nodes. Going past a limit,
 * invalid bounds, a repeated child or a child that fails to open makes the whole copy return null;
 * a runtime exception while reading a node other than the root drops only that subtree.
 */
internal fun AccessibilityNodeSnapshot.copyAndClose(): ReadableNodeSnapshot? =
    AccessibilityNodeSnapshotCopier.copyAndClose(this)

/**
 * Same behaviour as copyAndClose under another name; the receiver is consumed and closed either
 * way.
 */
internal fun AccessibilityNodeSnapshot.toReadableNodeSnapshot(): ReadableNodeSnapshot? =
    AccessibilityNodeSnapshotCopier.copyAndClose(this)

internal object AccessibilityNodeSnapshotCopier {
    // Depth is 0 at the root. A node at depth 512 is still accepted, but only if it has no
    // children.
    private const val MAX_DEPTH = 512
    // reservedNodeSlots charges every child against this cap before it is read, so too many
    // children fail at the parent.
    private const val MAX_NODE_COUNT = 512

    fun copyAndClose(root: AccessibilityNodeSnapshot): ReadableNodeSnapshot? {
        val pending = ArrayDeque<PendingNode>()
        val captured = ArrayList<CapturedNode>(MAX_NODE_COUNT)
        // An identity set of every node opened so far. Seeing the same object twice fails the
        // whole copy.
        val ownedNodes = IdentityHashMap<AccessibilityNodeSnapshot, Unit>()
        // Starts at 1 for the root. For example, a root that reports 3 children raises it to 4,
        // leaving 508 slots for their descendants.
        var reservedNodeSlots = 1
        ownedNodes[root] = Unit
        pending.addLast(
            PendingNode(
                node = root,
                parentIndex = -1,
                depth = 0,
            ),
        )

        try {
            while (pending.isNotEmpty()) {
                // Children are pushed in reverse order, so child 0 is popped first and captured
                // indices follow pre-order.
                val next = pending.removeLast()
                val node = next.node
                try {
                    if (next.depth > MAX_DEPTH || captured.size >= MAX_NODE_COUNT) return null

                    val bounds = node.bounds
                    if (!bounds.isValid()) return null
                    val childCount = node.childCount
                    if (childCount < 0) return null

                    // For example, with 510 slots reserved and a node reporting 3 children, only 2
                    // slots remain and the copy fails.
                    val remainingSlots = MAX_NODE_COUNT - reservedNodeSlots
                    if (childCount > remainingSlots) return null
                    if (childCount > 0 && next.depth >= MAX_DEPTH) return null

                    captured += CapturedNode(
                        parentIndex = next.parentIndex,
                        bounds = bounds,
                        text = node.text,
                        contentDescription = node.contentDescription,
                        visible = node.visible,
                        password = node.password,
                        editable = node.editable,
                        className = node.className,
                        viewId = node.viewId,
                    )

                    val children = ArrayList<AccessibilityNodeSnapshot>(childCount)
                    var hasRuntimeFailure = false
                    var duplicate = false
                    for (index in 0 until childCount) {
                        val child = try {
                            node.childAt(index)
                        } catch (throwable: RuntimeException) {
                            hasRuntimeFailure = true
                            break
                        }
                        // A null child is skipped, but its slot has already been counted through
                        // childCount.
                        if (child == null) continue
                        try {
                            // put returns non-null only when this exact object was already
                            // registered.
                            if (ownedNodes.put(child, Unit) != null) {
                                duplicate = true
                                break
                            }
                            children += child
                        } catch (throwable: RuntimeException) {
                            hasRuntimeFailure = true
                            break
                        }
                    }
                    // Children opened in this loop are not on the pending stack yet, so the outer
                    // finally would miss them; they are closed here.
                    if (duplicate) {
                        children.forEach { it.safelyClose() }
                        return null
                    }
                    if (hasRuntimeFailure) {
                        children.forEach { it.safelyClose() }
                        return null
                    }
                    reservedNodeSlots += childCount

                    // This is the index of the node just appended, which becomes the parent index
                    // of its children.
                    val childParentIndex = captured.lastIndex
                    for (index in children.lastIndex downTo 0) {
                        pending.addLast(
                            PendingNode(
                                node = children[index],
                                parentIndex = childParentIndex,
                                depth = next.depth + 1,
                            ),
                        )
                    }
                } catch (throwable: RuntimeException) {
                    // Children are queued only after every read succeeds, so nothing of the failed
                    // subtree is on the stack. The root has no parent to keep it under, so a root
                    // failure returns null.
                    if (next.parentIndex < 0) return null
                    // A failed read below the root drops only this subtree.
                    continue
                } finally {
                    // Closes each popped node once, on the normal, continue and return-null paths
                    // alike.
                    node.safelyClose()
                }
            }
        } finally {
            // After an early return, nodes that were queued but never visited are still open; this
            // closes them.
            while (pending.isNotEmpty()) {
                pending.removeLast().node.safelyClose()
            }
        }

        if (captured.isEmpty()) return null
        val builtSnapshots = arrayOfNulls<ReadableNodeSnapshot>(captured.size)
        // A child always has a higher index than its parent, so it is built first. For example,
        // with root 0, children 1 and 3, and grandchild 2, the build order is 3, 2, 1, 0. Scanning
        // in ascending index order keeps the original child order.
        for (index in captured.lastIndex downTo 0) {
            val node = captured[index]
            val children = captured.indices
                .asSequence()
                .filter { candidate -> captured[candidate].parentIndex == index }
                .mapNotNull { childIndex -> builtSnapshots[childIndex] }
                .toList()
            builtSnapshots[index] = ReadableNodeSnapshot(
                bounds = node.bounds,
                text = node.text,
                contentDescription = node.contentDescription,
                visible = node.visible,
                password = node.password,
                editable = node.editable,
                className = node.className,
                viewId = node.viewId,
                children = children,
            )
        }
        // Index 0 is always the root, because the root is the first node captured.
        return builtSnapshots[0]
    }

    // parentIndex points into the captured list and is -1 for the root.
    private data class PendingNode(
        val node: AccessibilityNodeSnapshot,
        val parentIndex: Int,
        val depth: Int,
    )

    private data class CapturedNode(
        val parentIndex: Int,
        val bounds: ScreenRect,
        val text: String?,
        val contentDescription: String?,
        val visible: Boolean,
        val password: Boolean,
        val editable: Boolean,
        val className: String?,
        val viewId: String?,
    )
}
