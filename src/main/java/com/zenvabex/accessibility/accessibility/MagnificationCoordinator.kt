/*
 * Coordinates screen magnification between a UI and a MagnificationGateway, publishing one
 * MagnificationUiState through a StateFlow. Discrete requests such as toggle, setScale, the zoom
 * steps, direction pans, undo and reset go through performMutation, which marks the state
 * processing, takes a history checkpoint, calls the gateway and folds the result back through
 * applyResult and applyActualSnapshot. Touch drags and multi-finger gestures run through
 * MagnificationPanSession and MagnificationGestureSession: each move calls setState, the returned
 * state is shown directly, and one history entry is recorded when the drag or gesture ends. Every
 * public method is synchronized on the coordinator; attach must come first, because calls that
 * need a gateway otherwise return early or switch to the Setup or Error screen.
 */
package com.zenvabex.accessibility.accessibility

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Default touch slop in pixels, handed to both the pan session and the gesture session.
 */
const val DEFAULT_PRECISION_TOUCH_SLOP_PX = 4f

/**
 * nowNanos is read only to stamp and check the toggle cooldown, and the resultAnnouncements
 * argument is only the initial announcer, which installResultAnnouncements can replace.
 */
class MagnificationCoordinator(
    private val nowNanos: () -> Long = { System.nanoTime() },
    private val history: MagnificationHistory = MagnificationHistory(),
    private val panController: MagnificationPanController = MagnificationPanController(),
    panTouchSlopPx: Float = DEFAULT_PRECISION_TOUCH_SLOP_PX,
    resultAnnouncements: MagnificationResultAnnouncements = MagnificationResultAnnouncements.None,
) {
    private val mutableState = MutableStateFlow(MagnificationUiState())
    private val panSession = MagnificationPanSession(panTouchSlopPx)
    // Both sessions get the same slop value.
    private val gestureSession = MagnificationGestureSession(panTouchSlopPx)
    val state: StateFlow<MagnificationUiState> = mutableState.asStateFlow()

    // Null while detached, or after the gateway reports ServiceUnavailable.
    private var gateway: MagnificationGateway? = null
    // Stamped only by mutations started from toggle; null means the cooldown never blocks.
    private var lastRequestCompletedNanos: Long? = null
    // Non-null only while performMutation runs; together with operationKind it makes
    // applyActualSnapshot choose between record, recordFrom and confirmRestore.
    private var operationHistoryCheckpoint: MagnificationHistory.Checkpoint? = null
    private var operationKind: MutationKind? = null
    // Bounds and latest confirmed state of the current touch drag, cleared by endPan and
    // cancelPan.
    private var panBounds: MagnificationCenterBounds? = null
    private var panActualSnapshot: MagnificationSnapshot? = null
    private var gestureBounds: MagnificationCenterBounds? = null
    private var gestureActualSnapshot: MagnificationSnapshot? = null
    // Base state for pan deltas and pinch focus mapping; it is reset to the latest confirmed state
    // whenever a finger is added or lifted.
    private var gestureStartSnapshot: MagnificationSnapshot? = null
    private var gestureDisplayCenter: FloatPoint? = null
    // Always a member of APPROVED_MAGNIFICATION_SCALES or DEFAULT_MAGNIFICATION_SCALE, because
    // every write goes through validatedToggleScale.
    private var configuredScale: Float = DEFAULT_MAGNIFICATION_SCALE
    private var resultAnnouncements: MagnificationResultAnnouncements = resultAnnouncements
    // Compared by identity, so a closed handle from an older install cannot remove a newer
    // announcer.
    private var resultAnnouncementsOwner: Any = Any()

    // Makes no gateway call: it returns the history's current entry, or a snapshot built from the
    // published state.
    @Synchronized
    fun currentSnapshot(): MagnificationSnapshot = currentActualSnapshot()

    // Moves the viewport so that the content under from is shown under to. For example, center
    // 500, scale 2, from.x 300 and to.x 100 give wantedX 500 + 200 / 2 = 600. The result is true
    // only when an unclamped move succeeds.
    @Synchronized
    fun autoCenterBubble(from: FloatPoint, to: FloatPoint): Boolean {
        val service = gateway ?: return false
        val current = service.snapshot()
        // Requires a magnified scale above 1 and a known center, because the offset is divided by
        // the scale and added to the center.
        if (!current.magnified || current.scale <= 1.0f || !current.hasKnownCenter) return false
        val bounds = service.centerBounds(current.scale) ?: return false
        if (!bounds.isValid) return false
        val wantedX = current.centerX + (from.x - to.x) / current.scale
        val wantedY = current.centerY + (from.y - to.y) / current.scale
        // With maxX 550, a wanted 600 clamps to 550; the gateway is still called, but the result
        // is false.
        val centerX = wantedX.coerceIn(bounds.minX, bounds.maxX)
        val centerY = wantedY.coerceIn(bounds.minY, bounds.maxY)
        // Nothing is sent when clamping leaves the center where it already is.
        if (centerX == current.centerX && centerY == current.centerY) return false
        return when (val result = service.setState(current.scale, centerX, centerY)) {
            is MagnificationResult.Success -> {
                // Runs outside performMutation, so no checkpoint is set and each successful
                // auto-center adds a plain history entry.
                applyActualSnapshot(result.snapshot)
                // A clamped move leaves the bubble short of [to], so it does not count as moved.
                centerX == wantedX && centerY == wantedY
            }
            is MagnificationResult.FailedWithSnapshot -> {
                applyActualSnapshot(result.snapshot)
                false
            }
            else -> false
        }
    }

    @Synchronized
    fun installResultAnnouncements(announcements: MagnificationResultAnnouncements): AutoCloseable {
        // A fresh token for each install, so only the handle from the latest install can clear it.
        val owner = Any()
        resultAnnouncementsOwner = owner
        resultAnnouncements = announcements
        return AutoCloseable {
            synchronized(this@MagnificationCoordinator) {
                if (resultAnnouncementsOwner === owner) {
                    resultAnnouncementsOwner = Any()
                    resultAnnouncements = MagnificationResultAnnouncements.None
                }
            }
        }
    }

    @Synchronized
    fun attach(gateway: MagnificationGateway) {
        // Replaces any earlier gateway and restarts history from the new gateway's current state,
        // so previousAvailable starts false.
        this.gateway = gateway
        history.clear()
        history.record(gateway.snapshot())
        val initial = history.current()
        mutableState.value = MagnificationUiState(
            serviceEnabled = true,
            serviceConnected = true,
            magnified = initial?.magnified ?: false,
            scale = initial?.scale ?: 1.0f,
            centerX = initial?.centerX ?: Float.NaN,
            centerY = initial?.centerY ?: Float.NaN,
            previousAvailable = false,
            processing = false,
            screen = MagnificationScreen.Home,
        )
    }

    @Synchronized
    fun detach(gateway: MagnificationGateway) {
        // The identity check keeps a late detach from an older gateway from clearing a newer
        // attach.
        if (this.gateway !== gateway) return
        // The pan is cancelled before the gateway reference goes away.
        cancelPan()
        this.gateway = null
        history.clear()
        mutableState.value = MagnificationUiState()
    }

    @Synchronized
    fun refresh() {
        val service = gateway ?: return
        // Routed through onSnapshotChanged, so during a drag or gesture the refreshed state is
        // only shown and not recorded.
        onSnapshotChanged(service, service.snapshot())
    }

    @Synchronized
    fun updateMagnificationScale(scale: Float) {
        // Any value outside the approved set, such as 2.5f, silently becomes
        // DEFAULT_MAGNIFICATION_SCALE.
        configuredScale = validatedToggleScale(scale)
    }

    @Synchronized
    fun refreshServiceStatus(enabled: Boolean) {
        // When enabled, other fields are kept and serviceConnected shows whether a gateway is
        // attached; when disabled, history and state are reset, but the gateway reference is kept.
        if (enabled) {
            mutableState.value = mutableState.value.copy(
                serviceEnabled = true,
                serviceConnected = gateway != null,
            )
        } else {
            history.clear()
            mutableState.value = MagnificationUiState()
        }
    }

    @Synchronized
    fun toggle(scale: Float = configuredScale) {
        // A toggle within half a second of the last toggle's completion is dropped; retry is
        // subject to the same cooldown.
        if (cooldownActive()) return
        val current = mutableState.value
        // Decides from the published magnified flag, not from a fresh gateway snapshot.
        if (current.magnified) {
            performMutation(MutationKind.Reset, markToggleCompletion = true) { service -> service.reset() }
        } else {
            // An unapproved scale falls back to the default before enable is called.
            val targetScale = validatedToggleScale(scale)
            performMutation(MutationKind.Scale, markToggleCompletion = true) { service ->
                service.enable(targetScale)
            }
        }
    }

    @Synchronized
    fun setScale(scale: Float) {
        // NaN or infinite input switches to Error without calling the gateway.
        if (!scale.isFinite()) {
            mutableState.value = mutableState.value.copy(screen = MagnificationScreen.Error)
            return
        }
        val current = mutableState.value
        // The scale is clamped, so 7 becomes 5 and 0.5 becomes 1. The shown center is passed as is
        // and may be NaN; the gateway's default setState turns a NaN pair into enable(scale) and
        // fails for any other center.
        performMutation(MutationKind.Scale) { service ->
            service.setState(
                scale = scale.coerceIn(MIN_SCALE, MAX_SCALE),
                centerX = current.centerX,
                centerY = current.centerY,
            )
        }
    }

    @Synchronized
    fun zoomIn() {
        // The step is computed from the gateway's live scale rather than from the published state.
        applyZoomStep(MagnificationSteps::zoomIn)
    }

    @Synchronized
    fun zoomOut() {
        applyZoomStep(MagnificationSteps::zoomOut)
    }

    @Synchronized
    fun beginPan(pointerId: Int, point: FloatPoint): Boolean {
        // Rejected while a mutation is processing or a drag is already being tracked.
        if (mutableState.value.processing || panSession.isTracking) return false
        val service = gateway ?: return false
        val actual = service.snapshot()
        val bounds = service.centerBounds(actual.scale)
        // A drag needs magnification, a known center and valid bounds; these bounds, taken at the
        // starting scale, are reused for the whole drag.
        if (!actual.magnified || !actual.hasKnownCenter || bounds == null || !bounds.isValid) return false
        panSession.onDown(pointerId, point, actual)
        // The session may still decline the down event, in which case no references are kept.
        if (!panSession.isTracking) return false
        panBounds = bounds
        panActualSnapshot = actual
        applyPanSnapshotDirect(actual, interacting = true)
        return true
    }

    @Synchronized
    fun updatePan(pointerId: Int, point: FloatPoint) {
        // Only ApplyDelta does anything here; finishing belongs to endPan and cancelling to
        // cancelPan.
        when (val effect = panSession.onMove(pointerId, point)) {
            is PanSessionEffect.ApplyDelta -> {
                val service = gateway
                if (service == null) {
                    cancelPan()
                    return
                }
                // A missing gateway, base state or bounds, such as after endPan or cancelPan, ends
                // the drag instead of applying the move.
                val actual = panActualSnapshot
                if (actual == null) {
                    cancelPan()
                    return
                }
                val bounds = panBounds
                if (bounds == null) {
                    cancelPan()
                    return
                }
                // A null target leaves everything unchanged, and the drag keeps tracking.
                val target = panController.targetForDrag(actual, effect.delta, bounds) ?: return
                when (val result = service.setState(target.scale, target.centerX, target.centerY)) {
                    is MagnificationResult.Success -> {
                        // The confirmed state becomes the base for the next delta, and the session
                        // is told about it.
                        panActualSnapshot = result.snapshot
                        panSession.confirm(result.snapshot)
                        applyPanSnapshotDirect(result.snapshot, interacting = true)
                    }
                    is MagnificationResult.FailedWithSnapshot -> {
                        // The state the gateway returned is shown as not interacting before the
                        // drag is cancelled and Error is shown.
                        panActualSnapshot = result.snapshot
                        applyPanSnapshotDirect(result.snapshot, interacting = false)
                        cancelPan()
                        mutableState.value = mutableState.value.copy(screen = MagnificationScreen.Error)
                    }
                    else -> {
                        cancelPan()
                        mutableState.value = mutableState.value.copy(screen = MagnificationScreen.Error)
                    }
                }
            }
            PanSessionEffect.None -> Unit
            PanSessionEffect.Cancelled -> Unit
            is PanSessionEffect.Finish -> Unit
        }
    }

    @Synchronized
    fun endPan(pointerId: Int, point: FloatPoint) {
        // Falls back to the stored or published state when no move was confirmed during the drag.
        val actual = panActualSnapshot ?: currentActualSnapshot()
        when (val effect = panSession.onUp(pointerId, point, actual)) {
            is PanSessionEffect.Finish -> {
                // One history entry for the whole drag, which enables undo back to the state
                // before it.
                history.record(effect.end)
                // If history has no current entry, the session's end state is shown.
                val confirmed = history.current() ?: effect.end
                mutableState.value = mutableState.value.copy(
                    magnified = confirmed.magnified,
                    scale = confirmed.scale,
                    centerX = confirmed.centerX,
                    centerY = confirmed.centerY,
                    previousAvailable = history.previous() != null,
                    isPanning = false,
                )
            }
            else -> mutableState.value = mutableState.value.copy(isPanning = false)
        }
        // References are cleared whatever the session reported.
        clearPanReferences()
    }

    @Synchronized
    fun cancelPan() {
        // No history entry is recorded, and the display stays at the last applied drag state.
        panSession.cancel()
        clearPanReferences()
        mutableState.value = mutableState.value.copy(isPanning = false)
    }

    @Synchronized
    fun beginGesture(pointerId: Int, point: FloatPoint, displayCenter: FloatPoint): Boolean {
        // Rejected while processing or while a gesture is already tracked.
        if (mutableState.value.processing || gestureSession.isTracking) return false
        // The display center anchors pinch focus mapping, so it must be finite.
        if (!displayCenter.x.isFinite() || !displayCenter.y.isFinite()) return false
        val service = gateway ?: return false
        val actual = service.snapshot()
        // Unlike beginPan, magnification, a known center and bounds validity are not required, so
        // a gesture can start unmagnified; only a null bounds result rejects it.
        val bounds = service.centerBounds(actual.scale) ?: return false
        gestureSession.onDown(pointerId, point, actual)
        if (!gestureSession.isTracking) return false
        gestureBounds = bounds
        gestureActualSnapshot = actual
        gestureStartSnapshot = actual
        gestureDisplayCenter = displayCenter
        // isPanning also marks a multi-finger gesture in the UI.
        mutableState.value = mutableState.value.copy(isPanning = true)
        return true
    }

    @Synchronized
    fun addGesturePointer(pointerId: Int, point: FloatPoint) {
        // Ignored when no gesture is active.
        val actual = gestureActualSnapshot ?: return
        val effect = gestureSession.onPointerDown(pointerId, point, actual)
        applyGestureEffect(effect)
        // A pinch maps its focus from the state when the second finger landed, as its scale does.
        gestureStartSnapshot = gestureActualSnapshot
    }

    @Synchronized
    fun updateGesture(points: Map<Int, FloatPoint>) {
        // points should hold every pointer that is down, keyed by pointer id.
        applyGestureEffect(gestureSession.onMove(points))
    }

    @Synchronized
    fun removeGesturePointer(pointerId: Int) {
        val actual = gestureActualSnapshot ?: return
        // The remaining fingers continue from the state confirmed so far, because the base is
        // reset after the effect.
        val effect = gestureSession.onPointerUp(pointerId, actual)
        applyGestureEffect(effect)
        gestureStartSnapshot = gestureActualSnapshot
    }

    @Synchronized
    fun finishGesture(pointerId: Int) {
        // Falls back to the stored or published state when no step was confirmed.
        val actual = gestureActualSnapshot ?: currentActualSnapshot()
        val effect = gestureSession.onUp(pointerId, actual)
        if (effect is GestureSessionEffect.Finish) {
            // One history entry for the whole gesture.
            history.record(effect.actual)
            applyGestureSnapshot(effect.actual, interacting = false)
        } else {
            mutableState.value = mutableState.value.copy(isPanning = false)
        }
        // References are cleared whatever the session reported.
        clearGestureReferences()
    }

    @Synchronized
    fun cancelGesture() {
        // No history entry is recorded, and the display keeps the last applied gesture state.
        gestureSession.cancel()
        clearGestureReferences()
        mutableState.value = mutableState.value.copy(isPanning = false)
    }

    @Synchronized
    fun pan(direction: PanDirection) {
        // The check uses the history or published state, not a fresh gateway snapshot.
        val current = currentActualSnapshot()
        val service = gateway
        if (service == null
            || !mutableState.value.serviceEnabled
            || !current.magnified
            || !current.hasKnownCenter
        ) {
            // Here a missing gateway or a disabled service leads to Error, while performMutation
            // would show Setup.
            mutableState.value = mutableState.value.copy(screen = MagnificationScreen.Error)
            return
        }
        val bounds = service.centerBounds(current.scale)
        if (bounds == null || !bounds.isValid) {
            mutableState.value = mutableState.value.copy(screen = MagnificationScreen.Error)
            return
        }
        // A null target from the pan controller ends the call silently.
        val target = panController.target(current, direction, bounds) ?: return
        // Silent still updates history through recordFrom but makes no announcement.
        performMutation(MutationKind.Silent) { activeService ->
            activeService.setState(target.scale, target.centerX, target.centerY)
        }
    }

    @Synchronized
    fun undo() {
        // Any drag is cancelled before history is read.
        cancelPan()
        // Does nothing when history has no previous entry.
        val previous = history.previous() ?: return
        // Undo makes applyActualSnapshot call confirmRestore instead of adding a new entry.
        performMutation(MutationKind.Undo) { service ->
            service.setState(previous.scale, previous.centerX, previous.centerY)
        }
    }

    @Synchronized
    fun reset() {
        cancelPan()
        performMutation(MutationKind.Reset) { service -> service.reset() }
    }

    @Synchronized
    fun retry() {
        // Home is set first; if the cooldown drops the toggle, Home stays with no request made.
        mutableState.value = mutableState.value.copy(screen = MagnificationScreen.Home)
        toggle()
    }

    @Synchronized
    fun showManualSetup() {
        mutableState.value = mutableState.value.copy(screen = MagnificationScreen.ManualSetup)
    }

    @Synchronized
    fun showError() {
        mutableState.value = mutableState.value.copy(screen = MagnificationScreen.Error)
    }

    @Synchronized
    fun dismissSetup() {
        mutableState.value = mutableState.value.copy(screen = MagnificationScreen.Home)
    }

    @Synchronized
    fun onSnapshotChanged(snapshot: MagnificationSnapshot) {
        // Ignored while detached.
        val service = gateway ?: return
        onSnapshotChanged(service, snapshot)
    }

    @Synchronized
    fun onSnapshotChanged(gateway: MagnificationGateway, snapshot: MagnificationSnapshot) {
        // Reports from a gateway other than the attached one are dropped.
        if (this.gateway !== gateway) return
        // During a pan or a gesture the reports only move the shown state; endPan and
        // finishGesture record the one history entry for the whole drag or gesture.
        if (panSession.isTracking || gestureSession.isTracking) return applyPanSnapshotDirect(snapshot, interacting = true)
        // During performMutation the checkpoint is set, so a synchronous report from the gateway
        // is recorded relative to it.
        applyActualSnapshot(snapshot)
    }

    private fun performMutation(
        kind: MutationKind,
        markToggleCompletion: Boolean = false,
        operation: (MagnificationGateway) -> MagnificationResult,
    ) {
        // An active drag or gesture is cancelled first, so its references do not outlive the
        // mutation.
        if (panSession.isTracking) cancelPan()
        if (gestureSession.isTracking) cancelGesture()
        val current = mutableState.value
        // Monitors are reentrant, so a request made from inside a running operation on the same
        // thread reaches this point and is dropped here.
        if (current.processing) return
        val service = gateway
        // With no gateway or a disabled service, the Setup screen is shown and serviceConnected is
        // cleared.
        if (!current.serviceEnabled || service == null) {
            mutableState.value = current.copy(serviceConnected = false, screen = MagnificationScreen.Setup)
            return
        }

        // processing is published before the gateway call, which blocks new drags, gestures and
        // mutations.
        mutableState.value = current.copy(processing = true)
        operationHistoryCheckpoint = history.checkpoint()
        operationKind = kind
        try {
            // An exception from the operation propagates, but the finally block still clears the
            // checkpoint and processing.
            val result = operation(service)
            applyResult(result)
            if (result is MagnificationResult.Success) announceSuccess(kind, result.snapshot)
        } finally {
            operationHistoryCheckpoint = null
            operationKind = null
            // The cooldown is stamped even after a failure or an exception.
            if (markToggleCompletion) lastRequestCompletedNanos = nowNanos()
            // Copied from the latest value, so whatever applyResult set is kept.
            mutableState.value = mutableState.value.copy(processing = false)
        }
    }

    // Silent never announces, and an announcer exception never undoes the applied state.
    private fun announceSuccess(kind: MutationKind, actual: MagnificationSnapshot) {
        val announcement = when (kind) {
            MutationKind.Scale -> MagnificationAnnouncement.ScaleChanged(actual)
            MutationKind.Undo -> MagnificationAnnouncement.Undone(actual)
            MutationKind.Reset -> MagnificationAnnouncement.Reset(actual)
            MutationKind.Silent -> return
        }
        try {
            resultAnnouncements.announce(announcement)
        } catch (_: Throwable) {
            // Announcement failures are ignored; the confirmed state stays as applied.
        }
    }

    // ServiceUnavailable drops the gateway and its history and shows Setup; results with no
    // snapshot leave the state unchanged and show Error.
    private fun applyResult(result: MagnificationResult) {
        when (result) {
            is MagnificationResult.Success -> applyActualSnapshot(result.snapshot)
            is MagnificationResult.FailedWithSnapshot -> {
                applyActualSnapshot(result.snapshot)
                mutableState.value = mutableState.value.copy(screen = MagnificationScreen.Error)
            }
            MagnificationResult.ServiceUnavailable -> {
                gateway = null
                history.clear()
                mutableState.value = MagnificationUiState(screen = MagnificationScreen.Setup)
            }
            else -> mutableState.value = mutableState.value.copy(screen = MagnificationScreen.Error)
        }
    }

    private fun applyActualSnapshot(snapshot: MagnificationSnapshot) {
        // With no checkpoint, this is an outside report or a drag result; inside performMutation,
        // Undo confirms the restore, and other kinds record from the checkpoint.
        val checkpoint = operationHistoryCheckpoint
        if (checkpoint == null) {
            history.record(snapshot)
        } else if (operationKind == MutationKind.Undo) {
            history.confirmRestore(snapshot)
        } else {
            history.recordFrom(checkpoint, snapshot)
        }
        // The published state is left untouched if history has no current entry.
        val actual = history.current() ?: return
        // Any confirmed state marks the service enabled and connected and returns to Home.
        mutableState.value = mutableState.value.copy(
            serviceEnabled = true,
            serviceConnected = true,
            magnified = actual.magnified,
            scale = actual.scale,
            centerX = actual.centerX,
            centerY = actual.centerY,
            previousAvailable = history.previous() != null,
            screen = MagnificationScreen.Home,
        )
    }

    // Used when history is empty, for example after refreshServiceStatus(false).
    private fun currentActualSnapshot(): MagnificationSnapshot {
        return history.current() ?: MagnificationSnapshot(
            magnified = mutableState.value.magnified,
            scale = mutableState.value.scale,
            centerX = mutableState.value.centerX,
            centerY = mutableState.value.centerY,
        )
    }

    private fun applyZoomStep(step: (Float) -> MagnificationStepResult) {
        val service = gateway
        if (service == null || !mutableState.value.serviceEnabled) {
            // Without a gateway or an enabled service the zoom steps show Setup.
            mutableState.value = mutableState.value.copy(screen = MagnificationScreen.Setup)
            return
        }
        val actual = service.snapshot()
        // The target keeps the live center. At a limit the live state is applied, and recorded, so
        // the display matches the gateway.
        when (val result = step(actual.scale)) {
            is MagnificationStepResult.Target -> performMutation(MutationKind.Scale) { activeService ->
                activeService.setState(result.scale, actual.centerX, actual.centerY)
            }
            MagnificationStepResult.AtMinimum,
            MagnificationStepResult.AtMaximum,
            -> applyActualSnapshot(actual)
            MagnificationStepResult.InvalidActualScale -> mutableState.value = mutableState.value.copy(screen = MagnificationScreen.Error)
        }
    }

    private fun applyPanSnapshotDirect(snapshot: MagnificationSnapshot, interacting: Boolean) {
        // Non-finite scales or invalid centers are skipped, and history and previousAvailable are
        // never touched.
        if (!snapshot.scale.isFinite() || !snapshot.hasValidCenterRepresentation) return
        mutableState.value = mutableState.value.copy(
            serviceEnabled = true,
            serviceConnected = true,
            magnified = snapshot.magnified,
            scale = snapshot.scale,
            centerX = snapshot.centerX,
            centerY = snapshot.centerY,
            isPanning = interacting,
            screen = MagnificationScreen.Home,
        )
    }

    private fun clearPanReferences() {
        panBounds = null
        panActualSnapshot = null
    }

    // Runs each session effect against the gateway and keeps the stored gesture state in step with
    // what the gateway confirms.
    private fun applyGestureEffect(effect: GestureSessionEffect) {
        val service = gateway
        if (service == null) {
            cancelGesture()
            return
        }
        if (gestureActualSnapshot == null) {
            cancelGesture()
            return
        }
        val result = when (effect) {
            is GestureSessionEffect.PanDelta -> {
                val bounds = gestureBounds
                if (bounds == null) {
                    cancelGesture()
                    return
                }
                val startSnapshot = gestureStartSnapshot
                if (startSnapshot == null) {
                    cancelGesture()
                    return
                }
                // The delta applies to the state at the last pointer change, not to the last
                // confirmed move, so deltas should be measured from that point.
                val target = panController.targetForDrag(startSnapshot, effect.delta, bounds) ?: return
                service.setState(target.scale, target.centerX, target.centerY)
            }
            is GestureSessionEffect.Pinch -> {
                val anchor = gestureDisplayCenter
                val start = gestureStartSnapshot
                if (anchor == null || start == null) {
                    cancelGesture()
                    return
                }
                // Map the on-screen pinch focus back into unmagnified content coordinates, from the
                // fixed state of the pinch's start, so repeated moves do not keep shifting it.
                val sourceFocusX = start.centerX + (effect.focus.x - anchor.x) / start.scale
                // For example, start center 500, scale 2, focus.x 700 and anchor.x 540 give 500 +
                // 160 / 2 = 580.
                val sourceFocusY = start.centerY + (effect.focus.y - anchor.y) / start.scale
                service.setState(effect.targetScale, sourceFocusX, sourceFocusY)
            }
            GestureSessionEffect.None -> return
            GestureSessionEffect.Cancelled -> {
                cancelGesture()
                return
            }
            is GestureSessionEffect.Finish -> return
        }
        when (result) {
            is MagnificationResult.Success -> {
                gestureActualSnapshot = result.snapshot
                // Bounds follow the new scale; a null result keeps the earlier bounds.
                gestureBounds = service.centerBounds(result.snapshot.scale) ?: gestureBounds
                applyGestureSnapshot(result.snapshot, interacting = true)
            }
            is MagnificationResult.FailedWithSnapshot -> {
                gestureActualSnapshot = result.snapshot
                applyGestureSnapshot(result.snapshot, interacting = false)
                cancelGesture()
                mutableState.value = mutableState.value.copy(screen = MagnificationScreen.Error)
            }
            else -> {
                cancelGesture()
                mutableState.value = mutableState.value.copy(screen = MagnificationScreen.Error)
            }
        }
    }

    // Unlike applyPanSnapshotDirect, it applies any snapshot without validity checks and refreshes
    // previousAvailable.
    private fun applyGestureSnapshot(snapshot: MagnificationSnapshot, interacting: Boolean) {
        mutableState.value = mutableState.value.copy(
            serviceEnabled = true,
            serviceConnected = true,
            magnified = snapshot.magnified,
            scale = snapshot.scale,
            centerX = snapshot.centerX,
            centerY = snapshot.centerY,
            previousAvailable = history.previous() != null,
            isPanning = interacting,
            screen = MagnificationScreen.Home,
        )
    }

    private fun clearGestureReferences() {
        gestureBounds = null
        gestureActualSnapshot = null
        gestureStartSnapshot = null
        gestureDisplayCenter = null
    }

    private fun cooldownActive(): Boolean {
        val completed = lastRequestCompletedNanos ?: return false
        // 500_000_000 ns is 0.5 s: a toggle 0.3 s after the last completion is blocked, one 0.6 s
        // after is allowed.
        return nowNanos() - completed < REQUEST_COOLDOWN_NANOS
    }

    private fun validatedToggleScale(scale: Float): Float {
        // Exact float membership, so 3.0f passes and 3.01f falls back to the default.
        return if (scale in APPROVED_MAGNIFICATION_SCALES) scale else DEFAULT_MAGNIFICATION_SCALE
    }

    // Scale, Undo and Reset announce on success; Undo also switches history to confirmRestore.
    private enum class MutationKind {
        Scale,
        Undo,
        Reset,
        Silent,
    }

    private companion object {
        const val REQUEST_COOLDOWN_NANOS = 500_000_000L
        /**
         * Bounds applied only by the clamp in setScale.
         */
        const val MIN_SCALE = 1.0f
        const val MAX_SCALE = 5.0f
        val APPROVED_MAGNIFICATION_SCALES = setOf(2.0f, 3.0f, 4.0f, 5.0f)
    }
}
