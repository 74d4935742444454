/*
 * Shows and manages a floating panel of magnifier controls as an accessibility overlay. It builds
 * a FloatingMagnifierView whose callbacks go through an interaction controller to the
 * MagnificationCoordinator. It measures the panel against the current safe screen bounds and
 * places it either with a display-attached overlay or with a legacy TYPE_ACCESSIBILITY_OVERLAY
 * window. Window geometry comes from windowController: each frame is copied into layoutParams, and
 * the frame reported through its callback is kept in latestFrame. Coordinator state collected on
 * the main thread re-renders and re-fits the panel. Drag touches move the frame and pan touches go
 * to the coordinator. Recovery and display-configuration changes rebuild the panel with hide()
 * then show(), and release() is final.
 */
package com.zenvabex.accessibility.accessibility

import android.accessibilityservice.AccessibilityService
import android.annotation.SuppressLint
import android.content.ComponentCallbacks
import android.content.Context
import android.content.res.Configuration
import android.graphics.PixelFormat
import android.graphics.Rect
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowInsets
import android.view.WindowManager

import androidx.core.graphics.Insets
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.zenvabex.accessibility.readaloud.MessageSpeechRate
import com.zenvabex.accessibility.settings.FloatingButtonSide
import com.zenvabex.accessibility.settings.FloatingButtonSize

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Owns the overlay view, its layout params and the chosen backend. The constructor starts
 * collecting coordinator state at once, so updateState can run before show; it then finds no view
 * and only refreshes the gesture overlay.
 */
internal class FloatingMagnifierController(
    private val context: Context,
    private val coordinator: MagnificationCoordinator,
    private val windowManager: WindowManager = context.getSystemService(WindowManager::class.java)!!,
    private val onExit: () -> Unit = {},
    private val onTouchReadAction: () -> Unit = {},
    private val onMessageRateAction: (MessageSpeechRate) -> Unit = {},
    private val onConfigurationChangedAction: () -> Unit = {},
    onHome: () -> Unit = {},
    private val safeBoundsProvider: (() -> FloatRect)? = null,
    private val postToView: (View, Runnable) -> Boolean = { view, action -> view.post(action) },
    idleCollapseScheduler: FloatingPanelIdleCollapseScheduler = AndroidFloatingPanelIdleCollapseScheduler(),
) : FloatingMagnifierVisibilityHandle {
    private var currentButtonSize = FloatingButtonSize.LARGE
    // Pixel size of the collapsed button, from density and the chosen button size. It is
    // recomputed when settings change and after a density or font-scale change, because density
    // feeds the result.
    private var collapsedSize = floatingCollapsedImageButtonSize(
        density = context.resources.displayMetrics.density,
        size = currentButtonSize,
    )
    private var defaultSide = FloatingButtonSide.RIGHT
    // Set together with layoutParams in show and cleared together in hide. A non-null value is how
    // the rest of the class tells that the panel is shown.
    private var overlayView: FloatingMagnifierView? = null
    private var layoutParams: WindowManager.LayoutParams? = null
    // Holds the last frame passed to the window controller's callback. Drags use it as the start
    // position, and currentPanelBounds uses it.
    private var latestFrame: FloatingOverlayFrame? = null
    private var touchReadPresentation = TouchReadButtonPresentation.idle
    private var messageSpeechRate = MessageSpeechRate.Normal
    // Once true it is never reset. show, the panelMode setter and most setters return early after
    // release.
    private var released = false
    // Raw touch point and window position captured on ACTION_DOWN, used as the anchor for drag
    // moves and cleared on up or cancel.
    private var downRawPoint: FloatPoint? = null
    private var downWindowPosition: FloatPoint? = null
    // Keeps more than one recovery runnable from being queued while one is pending.
    private var recoveryScheduled = false
    // Insets last reported by the view's insets listener. Only the pre-R safe-bounds path reads
    // them, and they are cleared on a display-configuration change so stale values cannot shrink
    // the bounds.
    private var latestCompatInsets = FloatInsets()
    private var callbacksRegistered = false
    // Decides whether updates and removal go through the display-attached overlay or through
    // windowManager. It must match how the view was actually added.
    private var activeBackend = FloatingOverlayBackend.LegacyWindow
    // Set after a display-attached attach fails or recovery chooses the legacy path. The shown
    // code never clears it, so later shows keep using the legacy window.
    private var forceLegacyFallback = false
    private val recoveryState = FloatingOverlayRecoveryState()
    // Exists only on API 34 and above when the context is an AccessibilityService. When it is
    // null, displayAttachmentAvailable is false in show and in recovery.
    private val displayAttachedOverlay =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
            context is AccessibilityService
        ) {
            DisplayAttachedAccessibilityOverlay(context)
        } else {
            null
        }
    // The platform touch slop sets how far a finger may move before a press on the panel counts as
    // a drag instead of a click.
    private val dragTracker = DragGestureTracker(ViewConfiguration.get(context).scaledTouchSlop.toFloat())
    // Seeded with the starting density and font scale. onConfiguration returning true means the
    // panel must be rebuilt, not just resized.
    private val displayConfigurationTracker = FloatingDisplayConfigurationTracker(
        initialDensityDpi = context.resources.configuration.densityDpi,
        initialFontScale = context.resources.configuration.fontScale,
    )
    private val windowController = FloatingMagnifierWindowController { latestFrame = it }
    // Turns view callbacks into actions. The actions object sends zoom, pan, undo and reset to the
    // coordinator, home to onHome and touch-read to onTouchReadAction, and every mode change
    // re-renders and re-fits the panel.
    private val interactionController = FloatingMagnifierInteractionController(
        actions = object : FloatingMagnifierActions {
            override fun setScale(scale: Float) {
                coordinator.setScale(scale)
            }

            override fun undo() {
                coordinator.undo()
            }

            override fun reset() {
                coordinator.reset()
            }

            override fun pan(direction: PanDirection) {
                coordinator.pan(direction)
            }

            override fun home() {
                onHome()
            }

            override fun zoomIn() {
                coordinator.zoomIn()
            }

            override fun zoomOut() {
                coordinator.zoomOut()
            }

            override fun beginPan(pointerId: Int, point: FloatPoint): Boolean =
                coordinator.beginPan(pointerId, point)

            override fun updatePan(pointerId: Int, point: FloatPoint) {
                coordinator.updatePan(pointerId, point)
            }

            override fun endPan(pointerId: Int, point: FloatPoint) {
                coordinator.endPan(pointerId, point)
            }

            override fun cancelPan() {
                coordinator.cancelPan()
            }

            override fun onTouchRead() {
                onTouchReadAction()
            }
        },
        onModeChanged = { onPanelModeChanged() },
        onExit = onExit,
    )
    // When the scheduler fires, it collapses the panel through the interaction controller.
    private val idleCollapseController = FloatingPanelIdleCollapseController(
        scheduler = idleCollapseScheduler,
        onCollapse = interactionController::collapse,
    )
    // Runs on the main thread; Main.immediate skips the dispatch when already there. The
    // SupervisorJob keeps one failed child from cancelling the scope. release cancels it, which
    // stops state collection.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    // Built on first use. It takes the same safe-bounds source as the panel, so both overlays fit
    // the same area.
    private val gestureOverlay by lazy {
        MagnificationGestureOverlayController(
            context = context,
            coordinator = coordinator,
            windowManager = windowManager,
            safeBoundsProvider = ::currentSafeBounds,
            onExit = onExit,
        )
    }
    // Forwards configuration changes to this controller. It is registered only while the panel is
    // shown.
    private val configurationCallbacks = object : ComponentCallbacks {
        override fun onConfigurationChanged(newConfig: Configuration) {
            this@FloatingMagnifierController.onConfigurationChanged(newConfig)
        }

        override fun onLowMemory() = Unit
    }

    init {
        scope.launch {
            coordinator.state.collect(::updateState)
        }
    }

    // Reads and writes the interaction controller's mode. Writes are dropped after release.
    override var panelMode: FloatingPanelMode
        get() = interactionController.panelMode
        set(mode) {
            if (released) return
            interactionController.panelMode = mode
        }

    // Does nothing after release or while a view is already shown, so repeated calls do not stack
    // overlays.
    override fun show() {
        if (released || overlayView != null) return
        val view = FloatingMagnifierView(
            context = context,
            onTogglePanel = interactionController::onTogglePanel,
            onScale = interactionController::onScale,
            onUndo = interactionController::onUndo,
            onReset = interactionController::onReset,
            onPan = interactionController::onPan,
            onTouchRead = interactionController::onTouchRead,
            onMessageRate = { rate ->
                try {
                    onMessageRateAction(rate)
                } finally {
                    interactionController.collapse()
                }
            },
            onExit = interactionController::onExit,
            onHome = interactionController::onHome,
            onZoomIn = interactionController::onZoomIn,
            onZoomOut = interactionController::onZoomOut,
            onPrevious = interactionController::onPrevious,
            onGestureMode = { interactionController.onGestureMode(gestureOverlay::enter) },
            onPanelInteraction = { action ->
                when (action) {
                    MotionEvent.ACTION_DOWN -> idleCollapseController.onTouchDown()
                    MotionEvent.ACTION_MOVE -> idleCollapseController.onTouchActivity()
                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_CANCEL,
                    -> idleCollapseController.onTouchEnd()
                }
            },
        ).apply {
            // The view is set up with the current size, touch-read state, speech rate and
            // presentation before its first measure, so its first frame is already correct.
            updateCollapsedSize(collapsedSize.width, collapsedSize.height)
            setTouchReadPresentation(touchReadPresentation)
            setMessageSpeechRate(messageSpeechRate)
            render(currentPresentation())
            setDragTouchListener(::handleTouch)
            setPanTouchListener(::handlePanTouch)
            // Records the system-bar, cutout and IME insets and schedules a resize. The insets are
            // returned unconsumed.
            val insetsListener = object : OnApplyWindowInsetsListener {
                override fun onApplyWindowInsets(
                    v: View,
                    insets: WindowInsetsCompat,
                ): WindowInsetsCompat {
                    latestCompatInsets = combinedSafeInsets(insets).toFloatInsets()
                    scheduleResize(this@apply)
                    return insets
                }
            }
            ViewCompat.setOnApplyWindowInsetsListener(this, insetsListener)
        }

        // The frame is computed from the measured size before any window exists. The fields are
        // assigned before the add call, so a failure below can be undone by removeAfterFailedShow.
        try {
            val safeBounds = currentSafeBounds()
            val size = measureView(view, safeBounds)
            val frame = windowController.attach(size, safeBounds, defaultSide)
            val params = createFloatingMagnifierLayoutParams(frame.size.width, frame.size.height, frame.position)
            overlayView = view
            layoutParams = params
            activeBackend = FloatingOverlayBackendPolicy.select(
                sdkInt = Build.VERSION.SDK_INT,
                displayAttachmentAvailable = displayAttachedOverlay != null && !forceLegacyFallback,
            )
            if (activeBackend == FloatingOverlayBackend.DisplayAttached) {
                try {
                    // If the display-attached attach throws, that overlay is released,
                    // forceLegacyFallback is set and the view is added as a legacy window instead.
                    // A failure of that addView reaches the outer catch.
                    checkNotNull(displayAttachedOverlay) { "Display-attached overlay is unavailable" }
                        .attach(view, frame)
                    recoveryState.onAttached()
                } catch (error: RuntimeException) {
                    Log.w(
                        TAG,
                        "Unable to attach controls to the physical display; using legacy fallback",
                        error,
                    )
                    displayAttachedOverlay?.release()
                    forceLegacyFallback = true
                    activeBackend = FloatingOverlayBackend.LegacyWindow
                    windowManager.addView(view, params)
                }
            } else {
                windowManager.addView(view, params)
            }
            // After the add: listen for configuration, ask for fresh insets, post a resize for
            // after layout, and give the idle-collapse controller the current mode.
            registerConfigurationCallbacks()
            ViewCompat.requestApplyInsets(view)
            scheduleResize(view)
            idleCollapseController.onModeChanged(panelMode)
            Log.i(TAG, "Floating magnifier shown")
        } catch (_: RuntimeException) {
            removeAfterFailedShow(view)
            overlayView = null
            layoutParams = null
            Log.w(TAG, "Unable to show floating magnifier")
        }
    }

    // Safe to call when nothing is shown. It still pauses idle collapse, closes the gesture
    // overlay and cancels an active pan. The fields are cleared before the removal, so a removal
    // failure is only logged.
    override fun hide() {
        idleCollapseController.pause()
        gestureOverlay.close()
        interactionController.onPanCancel()
        val view = overlayView
        overlayView = null
        layoutParams = null
        unregisterConfigurationCallbacks()
        if (view == null) return
        try {
            if (activeBackend == FloatingOverlayBackend.DisplayAttached) {
                displayAttachedOverlay?.release()
            } else {
                windowManager.removeView(view)
            }
            Log.i(TAG, "Floating magnifier hidden")
        } catch (_: RuntimeException) {
            Log.w(TAG, "Unable to remove floating magnifier")
        }
    }

    // Called for each coordinator state. It pins to the configured edge, so scale changes that
    // resize the panel keep it on its side.
    fun updateState(state: MagnificationUiState) {
        overlayView?.render(FloatingMagnifierPresentation.from(state, panelMode))
        resizeAndReclamp(pinToConfiguredEdge = true)
        gestureOverlay.refresh()
    }

    fun setTouchReadPresentation(value: TouchReadButtonPresentation) {
        if (released) return
        touchReadPresentation = value
        overlayView?.setTouchReadPresentation(value)
        resizeAndReclamp()
    }

    // Unlike the other setters, this one has no release check and does not resize.
    fun setMessageSpeechRate(value: MessageSpeechRate) {
        messageSpeechRate = value
        overlayView?.setMessageSpeechRate(value)
    }

    // The side is passed to the resize only when it changed. An unchanged side gives null, so the
    // panel keeps its place instead of jumping to its edge.
    fun updateSettings(size: FloatingButtonSize, side: FloatingButtonSide) {
        if (released) return
        val sideChanged = defaultSide != side
        currentButtonSize = size
        collapsedSize = floatingCollapsedImageButtonSize(
            density = context.resources.displayMetrics.density,
            size = size,
        )
        defaultSide = side
        val view = overlayView ?: return
        view.updateCollapsedSize(collapsedSize.width, collapsedSize.height)
        resizeAndReclamp(if (sideChanged) side else null)
    }

    // The window controller clamps the requested position to the safe bounds and may snap it to an
    // edge. Does nothing when the panel is not shown.
    fun updatePosition(position: FloatPoint, snapToEdge: Boolean = false) {
        val view = overlayView ?: return
        val params = layoutParams ?: return
        try {
            val frame = windowController.move(position, currentSafeBounds(), snapToEdge)
            applyFrame(view, params, frame)
        } catch (_: RuntimeException) {
            Log.w(TAG, "Unable to update floating magnifier")
        }
    }

    // A density or font-scale change rebuilds the panel, because sizes measured in the old units
    // would be wrong. Other changes, such as rotation, only resize and re-clamp.
    internal fun onConfigurationChanged(newConfig: Configuration) {
        onConfigurationChangedAction()
        if (
            displayConfigurationTracker.onConfiguration(
                densityDpi = newConfig.densityDpi,
                fontScale = newConfig.fontScale,
            )
        ) {
            recreateForDisplayConfigurationChange()
            return
        }
        resizeAndReclamp()
    }

    // Order matters: mark released, stop idle collapse, cancel the scope so no state update
    // re-renders, then remove the view.
    override fun release() {
        if (released) return
        released = true
        idleCollapseController.release()
        scope.cancel()
        hide()
    }

    // Drag handling for the panel. On ACTION_MOVE the window follows the finger by the offset from
    // the down point. For example, down at raw (100, 200) with the window at (500, 300), then a
    // move to (130, 260), gives position (530, 360). Moves within the slop stay Pending and do not
    // move the window.
    private fun handleTouch(view: View, event: MotionEvent): Boolean {
        val raw = FloatPoint(event.rawX, event.rawY)
        return when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                dragTracker.onDown(raw)
                downRawPoint = raw
                downWindowPosition = latestFrame?.position
                true
            }

            MotionEvent.ACTION_MOVE -> {
                val decision = dragTracker.onMove(raw)
                if (decision == DragDecision.Drag) {
                    val start = downRawPoint
                    val windowStart = downWindowPosition
                    if (start != null && windowStart != null) {
                        updatePosition(
                            FloatPoint(
                                x = windowStart.x + raw.x - start.x,
                                y = windowStart.y + raw.y - start.y,
                            ),
                            snapToEdge = false,
                        )
                    }
                }
                true
            }

            // A click is passed to the view only when it is clickable. A finished drag re-applies
            // the last position, snapping when the release policy says so.
            MotionEvent.ACTION_UP -> {
                when (dragTracker.onUp(raw)) {
                    DragDecision.Click -> if (view.isClickable) view.performClick()
                    DragDecision.DragFinished -> latestFrame?.position?.let {
                        updatePosition(it, snapToEdge = FloatingPanelDragReleasePolicy.snapToEdge)
                    }
                    DragDecision.Pending,
                    DragDecision.Drag,
                    -> Unit
                }
                clearTouchState()
                true
            }

            MotionEvent.ACTION_CANCEL -> {
                dragTracker.cancel()
                clearTouchState()
                true
            }

            else -> false
        }
    }

    private fun clearTouchState() {
        downRawPoint = null
        downWindowPosition = null
    }

    // Pan uses a single pointer. A second pointer going down, more than one pointer in a move, or
    // a cancel cancels the pan instead of switching pointers.
    private fun handlePanTouch(event: MotionEvent): Boolean {
        val raw = FloatPoint(event.rawX, event.rawY)
        return when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> interactionController.onPanDown(
                event.getPointerId(event.actionIndex),
                raw,
            )
            MotionEvent.ACTION_MOVE -> {
                if (event.pointerCount != 1) {
                    interactionController.onPanCancel()
                } else {
                    interactionController.onPanMove(event.getPointerId(0), raw)
                }
                true
            }
            MotionEvent.ACTION_UP -> {
                interactionController.onPanUp(event.getPointerId(event.actionIndex), raw)
                true
            }
            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_POINTER_DOWN,
            -> {
                interactionController.onPanCancel()
                true
            }
            else -> false
        }
    }

    fun performExitHaptic() {
        overlayView?.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
    }

    // Null while hidden, even though latestFrame keeps its last value. For example, position (10,
    // 20) with size 100×50 gives the rect (10, 20, 110, 70).
    internal fun currentPanelBounds(): FloatRect? = latestFrame?.takeIf { overlayView != null }?.let { frame ->
        FloatRect(
            left = frame.position.x,
            top = frame.position.y,
            right = frame.position.x + frame.size.width,
            bottom = frame.position.y + frame.size.height,
        )
    }

    internal fun currentOverlayView(): View? = overlayView

    // Keeps the idle-collapse mode, the rendered content and the window size in step with each
    // panel mode change.
    private fun onPanelModeChanged() {
        if (released) return
        idleCollapseController.onModeChanged(panelMode)
        overlayView?.render(currentPresentation())
        resizeAndReclamp()
    }

    private fun currentPresentation(): FloatingMagnifierPresentation =
        FloatingMagnifierPresentation.from(
            state = coordinator.state.value,
            mode = panelMode,
        )

    // Measures again and resets the view's scale to 1 so the measured size is what appears on
    // screen. The edge pin applies only when no side is given, so an explicit side change wins
    // over pinning. A failure schedules overlay recovery.
    private fun resizeAndReclamp(
        requestedSide: FloatingButtonSide? = null,
        pinToConfiguredEdge: Boolean = false,
    ) {
        val view = overlayView ?: return
        val params = layoutParams ?: return
        try {
            val safeBounds = currentSafeBounds()
            val size = measureView(view, safeBounds)
            view.scaleX = 1f
            view.scaleY = 1f
            val frame = if (pinToConfiguredEdge && requestedSide == null) {
                windowController.pinToConfiguredEdge(size, safeBounds)
            } else {
                windowController.resize(size, safeBounds, requestedSide)
            }
            applyFrame(view, params, frame)
        } catch (error: RuntimeException) {
            Log.w(TAG, "Unable to resize floating magnifier", error)
            scheduleOverlayRecovery()
        }
    }

    // The params are always overwritten, but the window is updated only when a value changed,
    // which avoids needless layout passes. Positions are truncated to Int, so 12.7 and 12.2 both
    // give 12 and count as unchanged.
    private fun applyFrame(
        view: FloatingMagnifierView,
        params: WindowManager.LayoutParams,
        frame: FloatingOverlayFrame,
    ) {
        val changed =
            params.width != frame.size.width ||
                params.height != frame.size.height ||
                params.x != frame.position.x.toInt() ||
                params.y != frame.position.y.toInt()
        params.width = frame.size.width
        params.height = frame.size.height
        params.x = frame.position.x.toInt()
        params.y = frame.position.y.toInt()
        if (!changed) return
        if (activeBackend == FloatingOverlayBackend.DisplayAttached) {
            checkNotNull(displayAttachedOverlay) { "Display-attached overlay was lost" }.update(frame)
        } else {
            windowManager.updateViewLayout(view, params)
        }
    }

    // Runs later on the view's queue. recoveryState decides whether to re-show on the display
    // overlay, switch to the legacy window, or just try another pinned resize. The released and
    // shown checks are repeated because state may change before the runnable runs.
    private fun scheduleOverlayRecovery() {
        val view = overlayView ?: return
        if (recoveryScheduled || released) return
        recoveryScheduled = true
        postToView(
            view,
            Runnable {
                recoveryScheduled = false
                if (released || overlayView == null) return@Runnable
                when (
                    recoveryState.onDetached(
                        displayAttachmentAvailable = displayAttachedOverlay != null && !forceLegacyFallback,
                    )
                ) {
                    FloatingOverlayRecoveryAction.ReattachDisplayOverlay -> {
                        hide()
                        show()
                    }
                    FloatingOverlayRecoveryAction.UseLegacyFallback -> {
                        forceLegacyFallback = true
                        hide()
                        show()
                    }
                    FloatingOverlayRecoveryAction.None -> resizeAndReclamp(pinToConfiguredEdge = true)
                }
            },
        )
    }

    // The width is set exactly to the mode's target, capped at the safe width. The height may be
    // at most the safe height. Every value is clamped to at least 1, so empty or negative bounds
    // still give a valid measure spec and size.
    private fun measureView(
        view: FloatingMagnifierView,
        safeBounds: FloatRect,
    ): FloatingOverlaySize {
        view.updateAvailableHeight(safeBounds.height.toInt().coerceAtLeast(1))
        val expandedSize = FloatingControlSizePolicy(context.resources.displayMetrics.density)
            .resolve(coordinator.state.value.scale)
        val targetWidth = floatingPanelTargetWidth(
            mode = panelMode,
            collapsedWidth = collapsedSize.width,
            expandedWidth = expandedSize.width,
        ).coerceAtMost(safeBounds.width.toInt().coerceAtLeast(1))
        val widthSpec = View.MeasureSpec.makeMeasureSpec(
            targetWidth,
            View.MeasureSpec.EXACTLY,
        )
        val heightSpec = View.MeasureSpec.makeMeasureSpec(
            safeBounds.height.toInt().coerceAtLeast(1),
            View.MeasureSpec.AT_MOST,
        )
        view.measure(widthSpec, heightSpec)
        return FloatingOverlaySize(
            width = view.measuredWidth.coerceAtLeast(1),
            height = view.measuredHeight.coerceAtLeast(1),
        )
    }

    // Recomputes the collapsed size for the new density even while hidden, and re-shows only when
    // a view was shown.
    private fun recreateForDisplayConfigurationChange() {
        latestCompatInsets = FloatInsets()
        collapsedSize = floatingCollapsedImageButtonSize(
            density = context.resources.displayMetrics.density,
            size = currentButtonSize,
        )
        if (overlayView == null) return
        hide()
        show()
    }

    // Posted so the resize runs after the pending layout or insets pass instead of inside it.
    private fun scheduleResize(view: View) {
        postToView(view, Runnable { resizeAndReclamp() })
    }

    // A display-attached failure releases that overlay. A legacy failure tries removeView, which
    // may itself throw if the view was never added.
    private fun removeAfterFailedShow(view: FloatingMagnifierView) {
        unregisterConfigurationCallbacks()
        if (activeBackend == FloatingOverlayBackend.DisplayAttached) {
            displayAttachedOverlay?.release()
            return
        }
        try {
            windowManager.removeView(view)
        } catch (_: RuntimeException) {
            // The WindowManager may not have accepted the view if addView threw.
        }
    }

    // An injected provider takes precedence over the platform's own values.
    private fun currentSafeBounds(): FloatRect =
        safeBoundsProvider?.invoke() ?: platformSafeBounds()

    // On API 30 and above, the window metrics bounds are reduced by the system-bar, cutout and IME
    // insets.
    private fun platformSafeBounds(): FloatRect =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val metrics = windowManager.currentWindowMetrics
            val bounds = metrics.bounds
            val insets = metrics.windowInsets.getInsets(
                WindowInsets.Type.systemBars() or
                    WindowInsets.Type.displayCutout() or
                    WindowInsets.Type.ime(),
            )
            FloatingSafeBoundsPolicy.resolve(
                displayBounds = FloatRect(
                    left = bounds.left.toFloat(),
                    top = bounds.top.toFloat(),
                    right = bounds.right.toFloat(),
                    bottom = bounds.bottom.toFloat(),
                ),
                insets = FloatInsets(
                    left = insets.left.toFloat(),
                    top = insets.top.toFloat(),
                    right = insets.right.toFloat(),
                    bottom = insets.bottom.toFloat(),
                ),
            )
        } else {
            legacySafeBounds()
        }

    @Suppress("DEPRECATION")
    private fun legacySafeBounds(): FloatRect {
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getRealMetrics(metrics)
        val displayBounds = FloatRect(
            left = 0f,
            top = 0f,
            right = metrics.widthPixels.toFloat(),
            bottom = metrics.heightPixels.toFloat(),
        )
        val fallbackInsets = FloatInsets(
            top = systemDimension("status_bar_height").toFloat(),
            bottom = systemDimension("navigation_bar_height").toFloat(),
        )
        val visibleDisplayFrame = overlayView?.let { view ->
            Rect().also(view::getWindowVisibleDisplayFrame)
        }?.takeIf { rect -> rect.width() > 0 && rect.height() > 0 }
            ?.let { rect ->
                FloatRect(
                    left = rect.left.toFloat(),
                    top = rect.top.toFloat(),
                    right = rect.right.toFloat(),
                    bottom = rect.bottom.toFloat(),
                )
            }
        return FloatingSafeBoundsPolicy.resolve(
            displayBounds = displayBounds,
            insets = fallbackInsets.max(latestCompatInsets),
            visibleFrame = visibleDisplayFrame,
        )
    }

    // Uses the same inset types as the API 30 path, so both paths treat bars, cutouts and the
    // keyboard alike.
    private fun combinedSafeInsets(windowInsets: WindowInsetsCompat): Insets {
        return windowInsets.getInsets(
            WindowInsetsCompat.Type.systemBars() or
                WindowInsetsCompat.Type.displayCutout() or
                WindowInsetsCompat.Type.ime(),
        )
    }

    private fun Insets.toFloatInsets() = FloatInsets(
        left = left.toFloat(),
        top = top.toFloat(),
        right = right.toFloat(),
        bottom = bottom.toFloat(),
    )

    @SuppressLint("DiscouragedApi")
    private fun systemDimension(name: String): Int {
        val id = context.resources.getIdentifier(name, "dimen", "android")
        return if (id == 0) 0 else context.resources.getDimensionPixelSize(id)
    }

    // The flag stops double registration when show runs again after a hide.
    private fun registerConfigurationCallbacks() {
        if (callbacksRegistered) return
        context.registerComponentCallbacks(configurationCallbacks)
        callbacksRegistered = true
    }

    private fun unregisterConfigurationCallbacks() {
        if (!callbacksRegistered) return
        // The flag is cleared before the call, so a failed unregister is not retried on the next
        // hide.
        callbacksRegistered = false
        try {
            context.unregisterComponentCallbacks(configurationCallbacks)
        } catch (_: RuntimeException) {
            Log.w(TAG, "Unable to unregister floating magnifier callbacks")
        }
    }

    private companion object {
        private const val TAG = "BigEyeFloating"
    }
}

/**
 * Builds the window for the legacy backend. FLAG_NOT_FOCUSABLE keeps key focus with the app below,
 * and FLAG_NOT_TOUCH_MODAL lets touches outside the panel reach other windows. TOP|START gravity
 * makes x and y offsets from the top-left corner, matching frame positions.
 */
internal fun createFloatingMagnifierLayoutParams(
    width: Int,
    height: Int,
    position: FloatPoint
): WindowManager.LayoutParams {
    return WindowManager.LayoutParams(
        width,
        height,
        WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
        PixelFormat.TRANSLUCENT
    ).apply {
        gravity = Gravity.TOP or Gravity.START
        x = position.x.toInt()
        y = position.y.toInt()
    }
}
