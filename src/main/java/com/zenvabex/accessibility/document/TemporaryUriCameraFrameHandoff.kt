/*
 * Keeps camera captures as content URIs keyed by capture id until they are claimed; offer, claim
 * and discard all work on one concurrent map.
 */
package com.zenvabex.accessibility.document

import java.util.concurrent.ConcurrentHashMap

internal class TemporaryUriCameraFrameHandoff(
    private val images: PipelineImageSource,
) : CameraFrameHandoff {
    private val captures = ConcurrentHashMap<String, String>()

    fun offer(
        captureId: String,
        contentUri: String,
    ) {
        require(captureId.isNotBlank()) { "captureId cannot be blank" }
        require(contentUri.startsWith("content://")) { "Only temporary content URIs are accepted" }
        // A repeated id throws IllegalStateException instead of replacing the stored URI.
        check(captures.putIfAbsent(captureId, contentUri) == null) { "captureId already exists" }
    }

    /**
     * The entry is removed before opening, so a capture can be claimed only once, even when
     * opening fails.
     */
    override fun claim(captureId: String): Result<PipelinePageFrame> =
        captures.remove(captureId)?.let(images::open)
            ?: Result.failure(IllegalStateException("Camera capture is unavailable or already claimed"))

    fun discard(captureId: String) {
        captures.remove(captureId)
    }
}
