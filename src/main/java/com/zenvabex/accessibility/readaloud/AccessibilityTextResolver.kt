package com.zenvabex.accessibility.readaloud

/**
 * Finds the smallest visible node under the point and lets the window's app profile compose the
 * message around it.
 */
internal class AccessibilityTextResolver(
    sanitizer: ReadableTextSanitizer = ReadableTextSanitizer(),
) {
    private val genericProfile = GenericReadableNodeProfile(sanitizer)
    private val profiles: Map<String, ReadableNodeProfile> = mapOf(
        "com.kakao.talk" to KakaoTalkReadableNodeProfile(sanitizer),
        "com.samsung.android.messaging" to SamsungMessagesReadableNodeProfile(sanitizer),
        "com.google.android.apps.messaging" to GoogleMessagesReadableNodeProfile(sanitizer),
    )

    fun resolve(window: ReadableWindowSnapshot, point: ScreenPoint): TouchReadResult {
        val snapshot = BoundedReadableSnapshot(window.root)
        // The smallest node wins; at equal size the deeper, then the later one.
        val target = snapshot.nodes
            .filter { it.node.visible && it.node.bounds.contains(point) }
            .minWithOrNull(
                compareBy<IndexedReadableNode> { it.node.bounds.getArea() }
                    .thenByDescending { it.depth }
                    .thenByDescending { it.order },
            ) ?: return TouchReadResult.NoText
        val profile = profiles[window.packageName] ?: genericProfile
        return when (val result = profile.compose(target, snapshot, point)) {
            is ProfileResult.Success -> TouchReadResult.Success(result.text, result.bounds, window.packageName)
            ProfileResult.Sensitive -> TouchReadResult.Sensitive
            ProfileResult.NoText -> TouchReadResult.NoText
        }
    }
}
