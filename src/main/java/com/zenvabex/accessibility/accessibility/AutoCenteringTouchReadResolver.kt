/*
 * Wraps a touch-read resolver so that a successful read can move the bubble to a safer spot and
 * read there instead. Each result's bounds and a freshly evaluated safe region feed
 * TouchReadAutoCenterPolicy. If autoCenter accepts the move, the delegate resolves again at the
 * target directly, so the retry is never re-centered.
 */
package com.zenvabex.accessibility.accessibility

import com.zenvabex.accessibility.readaloud.ScreenPoint
import com.zenvabex.accessibility.readaloud.TouchReadResolverPort
import com.zenvabex.accessibility.readaloud.TouchReadResult

internal class AutoCenteringTouchReadResolver(
    private val delegate: TouchReadResolverPort,
    private val safeRegion: () -> TouchReadSelectionSafeRegion,
    private val autoCenter: TouchReadAutoCenterPort,
) : TouchReadResolverPort {
    override fun resolve(point: ScreenPoint, onResolved: (TouchReadResult) -> Unit) {
        delegate.resolve(point) { result ->
            val success = result as? TouchReadResult.Success
            val plan = success?.bounds?.let {
                TouchReadAutoCenterPolicy.plan(it, safeRegion())
            }
            // The from point is the midpoint of the bounds: left 100, right 300, top 40, bottom 80
            // give (200, 60).
            if (success == null || plan == null || !autoCenter.moveBubble(
                    from = ScreenPoint(
                        x = (success.bounds.left + success.bounds.right) / 2f,
                        y = (success.bounds.top + success.bounds.bottom) / 2f,
                    ),
                    to = plan.targetPoint,
                )
            ) {
                onResolved(result)
            } else {
                // The bubble moved, so resolve again at its new position.
                delegate.resolve(plan.targetPoint, onResolved)
            }
        }
    }

    override fun cancel() {
        delegate.cancel()
    }
}
