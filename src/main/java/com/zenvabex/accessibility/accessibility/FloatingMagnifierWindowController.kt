/*
 * Tracks the floating magnifier overlay's current size and position and publishes each change.
 * Each public call works out a FloatingOverlayFrame through FloatingMagnifierPositioner and hands
 * it to publish, which stores it as currentFrame, passes it to frameSink and returns it. attach or
 * resize must run before move, since move needs an existing frame for its size. defaultSide is
 * shared state: attach and resize record it, and pinToConfiguredEdge reuses it.
 */
package com.zenvabex.accessibility.accessibility

import com.zenvabex.accessibility.settings.FloatingButtonSide

/**
 * frameSink is called directly with each published frame, before the publishing method returns.
 */
class FloatingMagnifierWindowController(
    private val frameSink: (FloatingOverlayFrame) -> Unit,
) {
    /**
     * Null until the first publish; move throws IllegalStateException while it is null.
     */
    private var currentFrame: FloatingOverlayFrame? = null
    /**
     * RIGHT until attach, or a resize with a side, records another one.
     */
    private var defaultSide: FloatingButtonSide = FloatingButtonSide.RIGHT

    fun attach(
        measuredSize: FloatingOverlaySize,
        safeBounds: FloatRect,
        side: FloatingButtonSide,
    ): FloatingOverlayFrame {
        // The side is recorded even on a re-attach, where it does not affect the position.
        defaultSide = side
        val previous = currentFrame?.position
        // A first attach uses the side's default position; a re-attach keeps the last position,
        // re-clamped to the new size and bounds.
        val position =
            if (previous == null) {
                FloatingMagnifierPositioner.defaultPosition(
                    safeBounds = safeBounds,
                    overlayWidth = measuredSize.width.toFloat(),
                    overlayHeight = measuredSize.height.toFloat(),
                    side = side,
                )
            } else {
                FloatingMagnifierPositioner.clamp(
                    requested = previous,
                    safeBounds = safeBounds,
                    overlayWidth = measuredSize.width.toFloat(),
                    overlayHeight = measuredSize.height.toFloat(),
                )
            }
        return publish(
            FloatingOverlayFrame(
                size = measuredSize,
                position = position,
            ),
        )
    }

    fun resize(
        measuredSize: FloatingOverlaySize,
        safeBounds: FloatRect,
        requestedSide: FloatingButtonSide? = null,
    ): FloatingOverlayFrame {
        val current = currentFrame
        // A null side leaves defaultSide unchanged, so pinToConfiguredEdge keeps using the last
        // chosen side.
        if (requestedSide != null) {
            defaultSide = requestedSide
        }
        val position =
            when (requestedSide) {
                null -> {
                    current?.position ?: FloatingMagnifierPositioner.defaultPosition(
                        safeBounds,
                        measuredSize.width.toFloat(),
                        measuredSize.height.toFloat(),
                        defaultSide,
                    )
                }

                // LEFT keeps the current y and sets x to the safe left edge; the fallback is used
                // only when nothing is attached yet.
                FloatingButtonSide.LEFT -> {
                    val fallback =
                        FloatingMagnifierPositioner.defaultPosition(
                            safeBounds,
                            measuredSize.width.toFloat(),
                            measuredSize.height.toFloat(),
                            defaultSide,
                        )
                    (current?.position ?: fallback).copy(x = safeBounds.left)
                }

                // RIGHT aligns the right edge: with safeBounds.right 1080 and width 200, x becomes
                // 880 and y is unchanged.
                FloatingButtonSide.RIGHT -> {
                    val fallback =
                        FloatingMagnifierPositioner.defaultPosition(
                            safeBounds,
                            measuredSize.width.toFloat(),
                            measuredSize.height.toFloat(),
                            defaultSide,
                        )
                    (current?.position ?: fallback).copy(
                        x = safeBounds.right - measuredSize.width,
                    )
                }
            }
        // Every branch, including a kept position, is clamped against the new size and bounds
        // before it is published.
        return publish(
            FloatingOverlayFrame(
                size = measuredSize,
                position =
                    FloatingMagnifierPositioner.clamp(
                        requested = position,
                        safeBounds = safeBounds,
                        overlayWidth = measuredSize.width.toFloat(),
                        overlayHeight = measuredSize.height.toFloat(),
                    ),
            ),
        )
    }

    fun pinToConfiguredEdge(
        measuredSize: FloatingOverlaySize,
        safeBounds: FloatRect,
    ): FloatingOverlayFrame = resize(measuredSize, safeBounds, defaultSide)

    fun move(
        requested: FloatPoint,
        safeBounds: FloatRect,
        snapToEdge: Boolean,
    ): FloatingOverlayFrame {
        // The frame's stored size is reused, so moving before attach or resize throws
        // IllegalStateException.
        val frame = checkNotNull(currentFrame) { "Floating overlay must be attached before moving" }
        return publish(
            FloatingOverlayFrame(
                size = frame.size,
                position =
                    if (snapToEdge) {
                        FloatingMagnifierPositioner.snapToNearestEdge(
                            requested,
                            safeBounds,
                            frame.size.width.toFloat(),
                            frame.size.height.toFloat(),
                        )
                    } else {
                        FloatingMagnifierPositioner.clamp(
                            requested,
                            safeBounds,
                            frame.size.width.toFloat(),
                            frame.size.height.toFloat(),
                        )
                    },
            ),
        )
    }

    fun current(): FloatingOverlayFrame? = currentFrame

    /**
     * currentFrame is set before frameSink runs, so current() already returns the new frame inside
     * the sink.
     */
    private fun publish(frame: FloatingOverlayFrame): FloatingOverlayFrame {
        currentFrame = frame
        frameSink(frame)
        return frame
    }
}
