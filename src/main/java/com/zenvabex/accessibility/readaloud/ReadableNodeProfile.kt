/*
 * Turns a target node, bounded snapshot and screen point into a profile result.
 */
package com.zenvabex.accessibility.readaloud

internal fun interface ReadableNodeProfile {
    fun compose(
        target: IndexedReadableNode,
        snapshot: BoundedReadableSnapshot,
        point: ScreenPoint,
    ): ProfileResult
}
