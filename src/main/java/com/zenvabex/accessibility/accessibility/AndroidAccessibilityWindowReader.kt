/*
 * Finds readable text under a touched screen point by snapshotting the accessibility windows,
 * choosing one readable window, and asking the text resolver about candidate points in it.
 * read(point) turns the point into physical and logical candidates. read(candidates) picks the
 * node bounds space, calls snapshotSelection, and tries each point until one gives a result other
 * than NoText. resolve runs read on the caller's thread and hands the result to the callback
 * through a serial executor and a dispatcher. Every window snapshot is closed before
 * snapshotSelection returns, and a runtime failure at any step becomes Unsupported.
 */
package com.zenvabex.accessibility.accessibility

import android.accessibilityservice.AccessibilityService
import android.graphics.Rect
import com.zenvabex.accessibility.readaloud.AccessibilityTextResolver
import com.zenvabex.accessibility.readaloud.NodeBoundsSpace
import com.zenvabex.accessibility.readaloud.ReadableWindowSnapshot
import com.zenvabex.accessibility.readaloud.ScreenRect
import com.zenvabex.accessibility.readaloud.ScreenPoint
import com.zenvabex.accessibility.readaloud.TouchCoordinateCandidates
import com.zenvabex.accessibility.readaloud.TouchReadResolverPort
import com.zenvabex.accessibility.readaloud.TouchReadResult
import com.zenvabex.accessibility.readaloud.TouchReadSerialExecutor
import java.util.IdentityHashMap

/**
 * By default this constructor treats node bounds as physical screen coordinates, produces no
 * logical point, and invokes callbacks directly.
 */
internal class AndroidAccessibilityWindowReader(
    private val windowSource: AccessibilityWindowSnapshotSource,
    private val ownPackageName: String,
    private val resolver: AccessibilityTextResolver = AccessibilityTextResolver(),
    private val nodeBoundsSpace: () -> NodeBoundsSpace = { NodeBoundsSpace.PhysicalScreen },
    private val coordinateCandidates: (ScreenPoint) -> TouchCoordinateCandidates =
        { point -> TouchCoordinateCandidates(point, null) },
    private val callbackDispatcher: TouchReadCallbackDispatcher = DirectTouchReadCallbackDispatcher,
    private val callbackExecutor: TouchReadSerialExecutor = TouchReadSerialExecutor(),
) : TouchReadResolverPort {
    // Builds the window source from a live service and defaults to the main-thread dispatcher;
    // each instance gets its own TouchReadSerialExecutor.
    constructor(
        service: AccessibilityService,
        ownPackageName: String = service.packageName,
        resolver: AccessibilityTextResolver = AccessibilityTextResolver(),
        nodeBoundsSpace: () -> NodeBoundsSpace = { NodeBoundsSpace.PhysicalScreen },
        coordinateCandidates: (ScreenPoint) -> TouchCoordinateCandidates =
            { point -> TouchCoordinateCandidates(point, null) },
        callbackDispatcher: TouchReadCallbackDispatcher = MainThreadTouchReadCallbackDispatcher(),
    ) : this(
        windowSource = ServiceAccessibilityWindowSnapshotSource(service),
        ownPackageName = ownPackageName,
        resolver = resolver,
        nodeBoundsSpace = nodeBoundsSpace,
        coordinateCandidates = coordinateCandidates,
        callbackDispatcher = callbackDispatcher,
    )

    override fun cancel() {
        super.cancel()
    }

    // If the candidates cannot be computed, the result is Unsupported rather than an exception.
    fun read(point: ScreenPoint): TouchReadResult {
        val candidates = try {
            coordinateCandidates(point)
        } catch (e: RuntimeException) {
            return TouchReadResult.Unsupported
        }
        return read(candidates)
    }

    fun read(
        candidates: TouchCoordinateCandidates,
    ): TouchReadResult {
        // A NaN or infinite physical coordinate returns NoText before any window snapshot is
        // taken.
        if (!candidates.physical.isFinite()) return TouchReadResult.NoText
        val boundsSpace = try {
            nodeBoundsSpace()
        } catch (e: RuntimeException) {
            return TouchReadResult.Unsupported
        }
        // A null selection means no window matched or a step failed, and both cases are reported
        // as Unsupported.
        val selection = snapshotSelection(candidates, boundsSpace)
            ?: return TouchReadResult.Unsupported
        // Under LogicalContent with no finite logical point, the list is empty and the result is
        // NoText. For example, physical (100, 200) with a null logical point gives no points.
        for (candidate in selection.points) {
            val result = try {
                resolver.resolve(selection.window, candidate)
            } catch (e: RuntimeException) {
                return TouchReadResult.Unsupported
            }
            // The first result that is not NoText wins, and later candidates are not tried.
            if (result != TouchReadResult.NoText) {
                return result
            }
        }
        return TouchReadResult.NoText
    }

    override fun resolve(
        point: ScreenPoint,
        onResolved: (TouchReadResult) -> Unit,
    ) {
        val outcome = try {
            read(point)
        } catch (e: RuntimeException) {
            TouchReadResult.Unsupported
        }
        // Only delivery goes through the executor, because the outcome is already computed.
        callbackExecutor.execute {
            // The dispatcher and the fallback share one delivery object.
            val delivery = TouchReadOneShotDelivery(onResolved, outcome)
            val dispatchResult = try {
                callbackDispatcher.dispatch(delivery::deliver)
            } catch (e: RuntimeException) {
                TouchReadDispatchResult.Rejected
            }
            // When the dispatcher rejects or throws, the callback is run directly on the executor
            // so the result still reaches it.
            if (dispatchResult == TouchReadDispatchResult.Rejected) {
                delivery.deliver()
            }
        }
    }

    private fun snapshotSelection(
        candidates: TouchCoordinateCandidates,
        boundsSpace: NodeBoundsSpace,
    ): SnapshotSelection? {
        // A failing source and a null window list both end the selection with null.
        val windows = try {
            windowSource.currentWindows()
        } catch (e: RuntimeException) {
            return null
        } ?: return null
        // Keep each snapshot instance once so that every one is closed exactly once.
        val ownedWindows = IdentityHashMap<AccessibilityWindowSnapshot, Unit>()
        val uniqueWindows = ArrayList<AccessibilityWindowSnapshot>(windows.size)
        for (window in windows) {
            // Identity comparison means two distinct snapshots that are equal are both kept, and
            // both get closed.
            if (ownedWindows.put(window, Unit) == null) {
                uniqueWindows += window
            }
        }

        try {
            // Active windows first, then focused ones, otherwise in source order.
            val ordered = try {
                // Each window's flags are read once, so the sort keys are fixed. For example, A
                // (focused), B (active) and C (focused) sort as B, A, C. A flag read that throws
                // returns null, and the finally block still closes every window.
                uniqueWindows.mapIndexed { index, window ->
                    OrderedWindow(window, index, window.active, window.focused)
                }.sortedWith(
                    compareByDescending<OrderedWindow> { it.active }
                        .thenByDescending { it.focused }
                        .thenBy { it.index },
                )
            } catch (e: RuntimeException) {
                return null
            }

            for (orderedWindow in ordered) {
                val window = orderedWindow.window
                var root: AccessibilityNodeSnapshot? = null
                try {
                    if (!window.applicationWindow || !window.visible) continue
                    root = window.root() ?: continue
                    val packageName = root.packageName
                    // Windows with a blank package or this service's own package are skipped.
                    if (!packageName.isNullOrBlank() && packageName != ownPackageName) {
                        val windowBounds = window.bounds
                        // Containment is tested with the physical point even when nodes use
                        // logical bounds.
                        if (windowBounds.isValid() && windowBounds.contains(candidates.physical)) {
                            val acquiredRoot = root
                            // Clearing root hands ownership to copyAndClose, so neither the catch
                            // blocks nor the close after the try close it a second time. A null
                            // copy ends the whole selection instead of moving on to the next
                            // window.
                            root = null
                            val copiedRoot = AccessibilityNodeSnapshotCopier.copyAndClose(acquiredRoot)
                                ?: return null
                            val points = when (boundsSpace) {
                                NodeBoundsSpace.PhysicalScreen -> listOf(candidates.physical)
                                NodeBoundsSpace.LogicalContent ->
                                    candidates.logical?.takeIf { it.isFinite() }?.let { listOf(it) } ?: emptyList()
                            }
                            // The readable window takes its bounds from the copied root, not from
                            // the window.
                            return SnapshotSelection(
                                window = ReadableWindowSnapshot(packageName, copiedRoot.bounds, copiedRoot),
                                points = points,
                            )
                        }
                    }
                } catch (e: RuntimeException) {
                    // A runtime failure in one window releases its root and moves on to the next
                    // window. Any other throwable releases the root and propagates.
                    root?.safelyClose()
                    continue
                } catch (e: Throwable) {
                    root?.safelyClose()
                    throw e
                }
                // This releases a root that was acquired but not selected, such as one from
                // another package or whose window misses the point.
                root?.safelyClose()
            }
            return null
        } finally {
            // Runs on every exit path, including a successful return, because the selection holds
            // only the copied root.
            for (window in uniqueWindows) {
                window.safelyClose()
            }
        }
    }

    // Holds the chosen window and the points to try in order.
    private data class SnapshotSelection(
        val window: ReadableWindowSnapshot,
        val points: List<ScreenPoint>,
    )

    // Carries the source index so windows with equal flags keep their source order.
    private data class OrderedWindow(
        val window: AccessibilityWindowSnapshot,
        val index: Int,
        val active: Boolean,
        val focused: Boolean,
    )
}

/**
 * Either axis being NaN or infinite makes the point non-finite.
 */
internal fun ScreenPoint.isFinite(): Boolean {
    return x.isFinite() && y.isFinite()
}

/**
 * Converts the integer edges to floats unchanged.
 */
internal fun Rect.toScreenRect(): ScreenRect {
    return ScreenRect(left = left.toFloat(), top = top.toFloat(), right = right.toFloat(), bottom = bottom.toFloat())
}

/**
 * Only RuntimeException is swallowed, so other exceptions and errors from close still propagate.
 */
internal fun AutoCloseable.safelyClose() {
    try {
        close()
    } catch (_: RuntimeException) {
        // Close failures are deliberately ignored.
    }
}
