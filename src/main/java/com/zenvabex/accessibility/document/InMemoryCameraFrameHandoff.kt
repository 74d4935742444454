/*
 * Holds camera frames under a capture id until a reader claims each one once. A single lock guards
 * the map and the closed flag, and frames are always closed outside it. A frame that is offered
 * becomes the handoff's to close: on rejection, on discard or on close, unless it was claimed
 * first.
 */
package com.zenvabex.accessibility.document

import android.graphics.Bitmap

internal class InMemoryCameraFrameHandoff : CameraFrameHandoff, AutoCloseable {
	private val lock = Any()
	private val captures = mutableMapOf<String, PipelinePageFrame>()
	private var closed = false

	fun offer(captureId: String, bitmap: Bitmap): Result<Unit> {
		require(captureId.isNotBlank()) { "captureId cannot be blank" }
		// The bitmap becomes one tile covering the whole frame and is owned by the handoff from
		// here on.
		require(!bitmap.isRecycled && bitmap.width > 0 && bitmap.height > 0) {
			"Captured bitmap is invalid"
		}
		return offerOwnedFrame(
			captureId,
			AndroidPipelinePageFrame(
				DocumentPageFrame(
					width = bitmap.width,
					height = bitmap.height,
					tiles = listOf(
						DocumentImageTile(
							bounds = ImageTile(0, 0, bitmap.width, bitmap.height),
							bitmap = bitmap,
						),
					),
				),
			),
		)
	}

	internal fun offerOwnedFrame(captureId: String, frame: PipelinePageFrame): Result<Unit> {
		require(captureId.isNotBlank()) { "captureId cannot be blank" }
		val failure = synchronized(lock) {
			when {
				closed -> IllegalStateException("Camera handoff is closed")
				// A duplicate id is rejected and the frame already stored under it is kept.
				captures.containsKey(captureId) -> IllegalStateException(
					"captureId already exists",
				)
				else -> {
					captures[captureId] = frame
					null
				}
			}
		}
		if (failure != null) {
			// A rejected frame is closed here, so the caller never needs to close it after
			// offering.
			frame.close()
			return Result.failure(failure)
		}
		return Result.success(Unit)
	}

	override fun claim(captureId: String): Result<PipelinePageFrame> = synchronized(lock) {
		if (closed) {
			return Result.failure(IllegalStateException("Camera handoff is closed"))
		}
		// Removal makes the claim one-time; a second claim for the same id fails.
		val frame = captures.remove(captureId)
			?: return Result.failure(
				IllegalStateException("Camera capture is unavailable or already claimed"),
			)
		Result.success(frame)
	}

	fun discard(captureId: String) {
		val frame = synchronized(lock) { captures.remove(captureId) }
		// An unknown or already claimed id does nothing.
		frame?.close()
	}

	override fun close() {
		val snapshot = synchronized(lock) {
			// A second close returns early, so frames are closed only once.
			if (closed) return
			closed = true
			captures.values.toList().also { captures.clear() }
		}
		snapshot.forEach { it.close() }
	}
}
