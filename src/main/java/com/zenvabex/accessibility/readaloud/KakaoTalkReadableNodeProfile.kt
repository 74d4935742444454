/*
 * Builds spoken text for a touched chat message: it finds the nearest bubble ancestor, picks one
 * body node, widens it into a cluster of vertically adjacent bodies, then adds a sender name
 * before the text and a reformatted time after it. It falls back to the generic profile when no
 * bubble or body is chosen. It returns Sensitive for sensitive sender or time matches, or for
 * sensitive bodies when no body is chosen.
 */
package com.zenvabex.accessibility.readaloud

internal class KakaoTalkReadableNodeProfile(sanitizer: ReadableTextSanitizer) : GenericReadableNodeProfile(sanitizer) {
    override fun compose(
        target: IndexedReadableNode,
        snapshot: BoundedReadableSnapshot,
        point: ScreenPoint,
    ): ProfileResult {
        val bubble = snapshot.nearestAncestorOrSelf(target.index) {
            it.viewId.endsWithAny(BUBBLE)
        } ?: return super.compose(target, snapshot, point)
        val subtree = snapshot.nodesWithin(bubble)
        val bodies = subtree.filter { it.node.viewId.endsWithAny(BODY) }
        // A body target is used as is; otherwise exactly one body must contain the touch point,
        // else the result is null.
        val selectedBody = (
            if (target.node.viewId.endsWithAny(BODY)) {
                subtree.singleOrNull { it.index == target.index }
            } else {
                bodies.singleOrNull { it.node.bounds.contains(point) }
            }
            )?.takeIf { snapshot.isSafePath(it.index) } ?: return if (bodies.any { snapshot.pathHasSensitiveNode(it.index) }) {
            ProfileResult.Sensitive
        } else {
            super.compose(target, snapshot, point)
        }
        val selectedCluster = bodyCluster(selectedBody, bodies, snapshot)
            ?: return ProfileResult.NoText
        // Matches role nodes that contain the cluster's center; any sensitive match wins, and only
        // exactly one safe, readable match gives text.
        fun composeRole(ids: Set<String>): ProfileResult? {
            val matches = subtree.filter {
                it.node.viewId.endsWithAny(ids) &&
                    it.node.bounds.containsCenterOf(selectedCluster.bounds)
            }
            if (matches.any { snapshot.pathHasSensitiveNode(it.index) }) return ProfileResult.Sensitive
            return if (matches.size == 1 && snapshot.isSafePath(matches.single().index)) {
                matches.single().node.readable()?.let { text ->
                    ProfileResult.Success(text, selectedBody.node.bounds)
                }
            } else {
                null
            }
        }
        val senderResult = composeRole(SENDER)
        // Sender is checked before time, and either Sensitive result stops composition at once.
        if (senderResult is ProfileResult.Sensitive) return senderResult
        val timeResult = composeRole(TIME)
        if (timeResult is ProfileResult.Sensitive) return timeResult
        // A name A becomes A님. while A님 only gains the period.
        val sender = (senderResult as? ProfileResult.Success)?.text?.value?.let { value ->
            if (value.endsWith("님")) "$value." else "${value}님."
        }
        val time = (timeResult as? ProfileResult.Success)?.text?.value?.formatKakaoTime()
        // listOfNotNull lets the body be read without a sender or time.
        val text = sanitizer.compose(
            listOfNotNull(
                sender,
                selectedCluster.text.value,
                time,
            ),
        ) ?: return ProfileResult.NoText
        return ProfileResult.Success(text, selectedCluster.bounds)
    }

    private fun bodyCluster(
        anchor: IndexedReadableNode,
        bodies: List<IndexedReadableNode>,
        snapshot: BoundedReadableSnapshot,
    ): MessageBodyCluster? {
        val selected = linkedSetOf(anchor)
        var changed: Boolean
        // Passes repeat until none adds a body, so a body adjacent only to one added later in the
        // same pass still joins.
        do {
            changed = false
            bodies.forEach { candidate ->
                if (candidate !in selected && snapshot.isSafePath(candidate.index) &&
                    selected.any { verticallyAdjacent(it.node.bounds, candidate.node.bounds) }
                ) {
                    selected += candidate
                    changed = true
                }
            }
        } while (changed)
        // Orders top to bottom, then left to right, and order breaks exact ties.
        val ordered = selected.sortedWith(
            compareBy<IndexedReadableNode> { it.node.bounds.top }
                .thenBy { it.node.bounds.left }
                .thenBy { it.order },
        )
        val text = sanitizer.compose(ordered.mapNotNull { it.node.readable()?.value }.distinct())
            ?: return null
        // Bounds are the union of the clustered bodies.
        return MessageBodyCluster(
            text = text,
            bounds = ScreenRect(
                left = ordered.minOf { it.node.bounds.left },
                top = ordered.minOf { it.node.bounds.top },
                right = ordered.maxOf { it.node.bounds.right },
                bottom = ordered.maxOf { it.node.bounds.bottom },
            ),
        )
    }

    /**
     * Example: x 0..100, y 0..40 and x 20..120, y 50..90 overlap by 80 of 100 (0.8 ≥ 0.45) with a
     * gap of 10 ≤ 30 (0.75 of height 40), so they are adjacent.
     */
    private fun verticallyAdjacent(a: ScreenRect, b: ScreenRect): Boolean {
        val horizontalOverlap = minOf(a.right, b.right) - maxOf(a.left, b.left)
        val narrowest = minOf(a.right - a.left, b.right - b.left)
        val verticalGap = maxOf(a.top - b.bottom, b.top - a.bottom, 0f)
        val tallest = maxOf(a.bottom - a.top, b.bottom - b.top)
        return narrowest > 0f && horizontalOverlap / narrowest >= 0.45f &&
            verticalGap <= tallest * 0.75f
    }

    /**
     * The whole string must match: 오후 3:05 becomes 오후 3시 05분. and other text just gains a period.
     */
    private fun String.formatKakaoTime(): String {
        val match = TIME_RE.matchEntire(this) ?: return "$this."
        return "${match.groupValues[1]} ${match.groupValues[2]}시 ${match.groupValues[3]}분."
    }

    private companion object {
        val BUBBLE = setOf("/chat_message_item", "/message_bubble")
        val BODY = setOf("/chat_message", "/message_text")
        val SENDER = setOf("/sender_name", "/sender")
        val TIME = setOf("/time", "/timestamp")
        val TIME_RE = Regex("(오전|오후)\\s*(\\d{1,2}):(\\d{2})")
    }
}
