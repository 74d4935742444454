package com.zenvabex.accessibility.readaloud

private fun interface ReadableNodeProfile {
    fun compose(
        target: IndexedReadableNode,
        snapshot: BoundedReadableSnapshot,
        point: ScreenPoint,
    ): ProfileResult
}
