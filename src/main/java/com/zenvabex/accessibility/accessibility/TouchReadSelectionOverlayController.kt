/*
 * Runs one overlay selection session at a time against a host. show attaches the overlay, the
 * first tap on it removes the overlay and passes the point to the caller, and hide removes it
 * early. Every change to sessionId and activeSession is made inside a task passed to
 * executor.execute. Each session gets a new id that its tap listener captures, so taps from an
 * older attachment are dropped. Host calls, listeners and completion callbacks are wrapped so that
 * a RuntimeException becomes a false or Failure result, or is ignored, and the task still
 * finishes.
 */
package com.zenvabex.accessibility.accessibility

import com.zenvabex.accessibility.readaloud.ScreenPoint
import com.zenvabex.accessibility.readaloud.TouchReadOperationResult
import com.zenvabex.accessibility.readaloud.TouchReadSelectionPort
import com.zenvabex.accessibility.readaloud.TouchReadSerialExecutor

/** Owns the lifecycle of one touch-read selection overlay session. */
internal class TouchReadSelectionOverlayController(
    private val host: TouchReadSelectionOverlayHost,
    private val executor: TouchReadSerialExecutor = TouchReadSerialExecutor(),
    private val onSelectionInvalidated: () -> Unit = {},
) : TouchReadSelectionPort {
    // Pairs a session id with the caller's tap handler; the id lets stale host taps be told apart
    // from the current session.
    private data class ActiveSession(
        val id: Long,
        val onPoint: (ScreenPoint) -> Unit,
    )

    // Goes up by one on each show that passes its checks, even when attaching then fails.
    private var sessionId = 0L
    private var activeSession: ActiveSession? = null

    val isActive: Boolean
        get() = activeSession != null

    override fun show(
        onPoint: (ScreenPoint) -> Unit,
        onComplete: (TouchReadOperationResult) -> Unit,
    ) {
        executor.execute {
            // Refuse while a session is active or the host still owns attachments.
            if (activeSession != null || safelyOwnedAttachments()) {
                acknowledge(onComplete, TouchReadOperationResult.Failure)
                return@execute
            }

            // The id is raised before attaching so the listener captures this session's id; after
            // two shows it is 2, and a late tap tagged 1 is ignored.
            sessionId += 1L
            val currentSessionId = sessionId
            val session = ActiveSession(currentSessionId, onPoint)
            val attached =
                safelyHost {
                    host.attach { point ->
                        onHostTap(currentSessionId, point)
                    }
                }
            // activeSession is set only after attach returns true, so a failed attach leaves no
            // session and reports Failure.
            if (attached) {
                activeSession = session
            }
            acknowledge(
                onComplete,
                if (attached) {
                    TouchReadOperationResult.Success
                } else {
                    TouchReadOperationResult.Failure
                },
            )
        }
    }

    override fun hide(onComplete: (TouchReadOperationResult) -> Unit) {
        executor.execute {
            // With no session and nothing owned by the host, hide still acknowledges Success.
            acknowledge(
                onComplete,
                removeActiveSession(),
            )
        }
    }

    // close is hide with a default callback that does nothing.
    fun close(onComplete: (TouchReadOperationResult) -> Unit = {}) {
        hide(onComplete)
    }

    /** Reattaches the active session's overlay after a configuration change. */
    fun onConfigurationChanged() {
        // Nothing happens without an active session; if remove fails, the session and the old
        // overlay both stay.
        executor.execute {
            val session = activeSession
            if (session != null) {
                val removed = safelyHost { host.remove() }
                if (removed) {
                    // Clearing first means a failed reattach leaves no session, and the
                    // invalidation listener is then told.
                    activeSession = null
                    val attached =
                        safelyHost {
                            // The new listener keeps the old session id, so the caller's onPoint
                            // still receives the next tap.
                            host.attach { tappedPoint ->
                                onHostTap(session.id, tappedPoint)
                            }
                        }
                    if (attached) {
                        activeSession = session
                    } else {
                        safelyInvalidate()
                    }
                }
            }
        }
    }

    private fun onHostTap(
        tappedSessionId: Long,
        selectedPoint: ScreenPoint,
    ) {
        executor.execute {
            // Ignore taps that belong to a session which is no longer active.
            val session = activeSession?.takeIf { it.id == tappedSessionId }
            if (session == null) {
                return@execute
            }

            val selected =
                safelyHost {
                    host.remove()
                }
            // If the host cannot remove the overlay, the session stays active and the tap is not
            // reported.
            if (selected) {
                activeSession = null
                // The session is cleared first so the callback may re-enter show or hide.
                safelySelect(session.onPoint, selectedPoint)
            }
        }
    }

    private fun removeActiveSession(): TouchReadOperationResult {
        // Removal is still tried when the host owns leftovers from an earlier failure, even with
        // no active session.
        if (activeSession == null && !safelyOwnedAttachments()) {
            return TouchReadOperationResult.Success
        }

        val removed =
            safelyHost {
                host.remove()
            }
        // On failure activeSession is kept, so a later hide retries the removal.
        return if (removed) {
            activeSession = null
            TouchReadOperationResult.Success
        } else {
            TouchReadOperationResult.Failure
        }
    }

    // Only RuntimeException becomes false; other throwables still leave the task.
    private fun safelyHost(action: () -> Boolean): Boolean =
        try {
            action()
        } catch (_: RuntimeException) {
            false
        }

    // removeActiveSession also calls this, and a throw there makes it attempt a removal.
    private fun safelyOwnedAttachments(): Boolean =
        try {
            host.hasOwnedAttachments
        } catch (_: RuntimeException) {
            // Refuse another owner when ownership cannot be proven.
            true
        }

    private fun safelySelect(
        onPoint: (ScreenPoint) -> Unit,
        point: ScreenPoint,
    ) {
        try {
            onPoint(point)
        } catch (_: RuntimeException) {
            // The session has already been closed.
        }
    }

    private fun safelyInvalidate() {
        try {
            onSelectionInvalidated()
        } catch (_: RuntimeException) {
            // A failing listener must not break the serial executor task.
        }
    }

    private fun acknowledge(
        onComplete: (TouchReadOperationResult) -> Unit,
        result: TouchReadOperationResult,
    ) {
        try {
            onComplete(result)
        } catch (_: RuntimeException) {
            // Controller state is already settled before acknowledging.
        }
    }
}

/**
 * The test is half-open: the left and top edges count as inside, the right and bottom edges do
 * not, so a point with x equal to right is outside.
 */
internal fun FloatRect.contains(point: ScreenPoint): Boolean =
    point.x >= left &&
        point.x < right &&
        point.y >= top &&
        point.y < bottom

/**
 * A non-finite edge of this rectangle takes the matching edge of other; a NaN left against
 * other.left 10 gives 10. The result is null unless the clipped width and height are both
 * positive.
 */
internal fun FloatRect.intersection(other: FloatRect): FloatRect? {
    val clipped =
        FloatRect(
            maxOf(left.finiteOr(other.left), other.left),
            maxOf(top.finiteOr(other.top), other.top),
            minOf(right.finiteOr(other.right), other.right),
            minOf(bottom.finiteOr(other.bottom), other.bottom),
        )
    return clipped.takeIf { it.width > 0f && it.height > 0f }
}

/**
 * The part outside the cutout is split into up to four pieces that do not overlap: full-width
 * bands above and below the overlap, then side strips as tall as the overlap. A 0..10 square minus
 * 4..6 gives bands at y 0..4 and 6..10, plus strips at x 0..4 and 6..10 for y 4..6.
 */
internal fun FloatRect.subtract(cutout: FloatRect): List<FloatRect> {
    val overlap = intersection(cutout) ?: return listOf(this)
    return buildList {
        if (overlap.top > top) {
            add(FloatRect(left, top, right, overlap.top))
        }
        if (overlap.bottom < bottom) {
            add(FloatRect(left, overlap.bottom, right, bottom))
        }
        if (overlap.left > left) {
            add(FloatRect(left, overlap.top, overlap.left, overlap.bottom))
        }
        if (overlap.right < right) {
            add(FloatRect(overlap.right, overlap.top, right, overlap.bottom))
        }
    }
}

/**
 * NaN and infinities become 0, and negative values are raised to 0.
 */
internal fun Float.nonNegativeFinite(): Float = if (isFinite()) coerceAtLeast(0f) else 0f

internal fun Float.finiteOrZero(): Float = if (isFinite()) this else 0f

internal fun Float.finiteOr(fallback: Float): Float = if (isFinite()) this else fallback
