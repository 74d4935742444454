/*
 * An accessibility service that puts a floating magnifier overlay and a touch-to-read pipeline on
 * screen. On connect it links a magnification manager into the shared session registry and starts
 * collecting user settings into cached fields. It then hands an overlay session controller a
 * factory that builds each session: speech, the floating panel, the touch-read selection, resolver
 * and availability objects, and an exit coordinator. Each new session closes the previous
 * session's touch-read and speech objects first, and callbacks check object identity so that a
 * replaced session stays silent. Unbind and destroy pass teardown to a lazily built exit
 * lifecycle, which calls this service's close and disconnect methods.
 */
package com.zenvabex.accessibility.accessibility

import android.accessibilityservice.AccessibilityService
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager

import com.zenvabex.accessibility.R
import com.zenvabex.accessibility.exit.AndroidHomeNavigator
import com.zenvabex.accessibility.exit.ExitHaptic
import com.zenvabex.accessibility.exit.ExitPendingActions
import com.zenvabex.accessibility.exit.ExitPresentation
import com.zenvabex.accessibility.exit.TtsExitSpeech
import com.zenvabex.accessibility.exit.WangNuniExitCleanupRegistry
import com.zenvabex.accessibility.exit.WangNuniExitCoordinator
import com.zenvabex.accessibility.exit.WangNuniExitRequestRegistry
import com.zenvabex.accessibility.exit.WangNuniPendingActionRegistry
import com.zenvabex.accessibility.navigation.createWangNuniHomeIntent
import com.zenvabex.accessibility.readaloud.MessageSpeechRate
import com.zenvabex.accessibility.readaloud.NoOpTouchReadHighlight
import com.zenvabex.accessibility.readaloud.TouchReadCoordinator
import com.zenvabex.accessibility.readaloud.TouchReadSpeechController
import com.zenvabex.accessibility.readaloud.TouchReadUnavailableReason
import com.zenvabex.accessibility.readaloud.TouchSelectionCoordinatePolicy
import com.zenvabex.accessibility.screenread.AndroidAccessibilityScreenshotCapture
import com.zenvabex.accessibility.screenread.AndroidMediaProjectionCapture
import com.zenvabex.accessibility.screenread.HybridTouchReadResolver
import com.zenvabex.accessibility.screenread.InvisibleTouchRegionSelection
import com.zenvabex.accessibility.screenread.ScreenReadKoreanOcrEngine
import com.zenvabex.accessibility.settings.BigEyeSettingsProvider
import com.zenvabex.accessibility.settings.FloatingButtonSide
import com.zenvabex.accessibility.settings.FloatingButtonSize
import com.zenvabex.accessibility.settings.SettingsDefaults
import com.zenvabex.accessibility.tts.createKoreanSpeechEngine
import com.zenvabex.accessibility.tts.TtsCoordinator

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Fields fall into three groups: per-connection objects (manager, settings scope, overlay
 * session), per-session objects that createSessionOverlay rebuilds, and the latest* settings cache
 * that lambdas read when they run.
 */
class BigEyeAccessibilityService : AccessibilityService() {
    private val touchReadPresentationOwner = WangNuniTouchReadPresentationOwner()
    /**
     * Holds the current session's speech controller so that the settings collector can push
     * message-rate changes into it; closeTouchRead sets it back to null.
     */
    private var activeTouchReadSpeech: TouchReadSpeechController? = null
    private var manager: MagnificationManager? = null
    private var settingsScope: CoroutineScope? = null
    /**
     * Set when a session overlay is built. It is cleared by the session's release only if it still
     * points to that overlay, and always by disconnectOverlaySession.
     */
    internal var floatingController: FloatingMagnifierController? = null
    private var exitTtsCoordinator: TtsCoordinator? = null
    private var overlaySessionController: WangNuniOverlaySessionController? = null
    private var exitCoordinator: WangNuniExitCoordinator? = null
    private var exitRequestRegistration: AutoCloseable? = null
    /**
     * These cached settings keep their defaults until the first settings emission arrives. Lambdas
     * read them when they run, not when they are built, so later changes take effect in sessions
     * that already exist.
     */
    private var latestButtonSize: FloatingButtonSize = SettingsDefaults.userSettings.floatingButtonSize
    private var latestButtonSide: FloatingButtonSide = SettingsDefaults.userSettings.floatingButtonSide
    private var latestActionGuidanceEnabled: Boolean = SettingsDefaults.userSettings.actionGuidanceEnabled
    private var latestSpeechRate: Float = SettingsDefaults.userSettings.speechRate.value
    private var latestMessageSpeechRate: MessageSpeechRate = SettingsDefaults.userSettings.messageSpeechRate
    private var magnificationSpeechRegistration: AutoCloseable? = null
    private var touchReadRequestGate: WangNuniTouchReadRequestGate? = null
    private var touchReadEnvironment: AndroidTouchReadEnvironment? = null
    private var touchReadAvailabilityOwner: WangNuniTouchReadAvailabilityOwner? = null
    private var touchReadPanelVisibilityOwner: WangNuniTouchReadPanelVisibilityOwner? = null

    /**
     * Built lazily so that the method references bind to this service once it is in use; each
     * teardown step is a method below, and a step that fails is logged and does not throw.
     */
    private val exitLifecycle by lazy {
        WangNuniServiceExitLifecycle(
            currentExit = { exitCoordinator },
            closeTouchRead = ::closeTouchRead,
            disconnectOverlaySession = ::disconnectOverlaySession,
            closeExitTts = ::closeExitTts,
            cancelSettingsCollection = ::cancelSettingsCollection,
            disconnectManager = ::disconnectManager,
            onDisconnectFailure = { error ->
                Log.w(TAG, "Service lifecycle cleanup step failed", error)
            },
        )
    }

    private var touchReadCoordinator: TouchReadCoordinator? = null
    private var hybridTouchReadResolver: HybridTouchReadResolver? = null
    private var touchReadSelectionOverlay: TouchReadSelectionOverlayController? = null

    override fun onServiceConnected() {
        super.onServiceConnected()
        connectMagnification()
    }

    private fun connectMagnification() {
        // Runs the lifecycle's reconnect hook before any new manager, scope or session is created
        // for this connection.
        exitLifecycle.onReconnect()
        val registry = MagnificationSessionRegistry.instance
        // lateinit lets the snapshot callback refer to the manager that createMagnificationManager
        // is still building; the callback passes that manager to the coordinator together with
        // each state.
        lateinit var connectedManager: MagnificationManager
        connectedManager = createMagnificationManager(magnificationController) { state ->
            registry.coordinator.onSnapshotChanged(connectedManager, state)
        }
        manager = connectedManager
        registry.connect(connectedManager)

        // SupervisorJob keeps one failed child from cancelling the others in this scope: the
        // settings collector, touch-read state collectors and rate saves. Main.immediate runs each
        // coroutine straight away when the caller is already on the main thread.
        val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        serviceScope.launch {
            // On each emission the magnification scale and the cached fields are updated, then the
            // live speech controller and overlay are updated if they exist; before the first
            // session both are null and only the cache changes.
            BigEyeSettingsProvider.repository(this@BigEyeAccessibilityService).settings.collect { settings ->
                registry.coordinator.updateMagnificationScale(settings.magnificationScale.value)
                latestButtonSize = settings.floatingButtonSize
                latestButtonSide = settings.floatingButtonSide
                latestActionGuidanceEnabled = settings.actionGuidanceEnabled
                latestSpeechRate = settings.speechRate.value
                latestMessageSpeechRate = settings.messageSpeechRate
                activeTouchReadSpeech?.changeMessageRate(latestMessageSpeechRate)
                floatingController?.setMessageSpeechRate(latestMessageSpeechRate)
                floatingController?.updateSettings(
                    size = latestButtonSize,
                    side = latestButtonSide,
                )
            }
        }
        // Stored so that cancelSettingsCollection cancels every coroutine launched here, including
        // the ones each session starts on this same scope.
        settingsScope = serviceScope
        val gate = WangNuniSessionGate(this)
        // The controller calls this factory whenever it needs an overlay. Each call goes through
        // createSessionOverlay, which first closes whatever the previous call built.
        val controller = WangNuniOverlaySessionController(gate = gate) {
            createSessionOverlay(
                gate = gate,
                serviceScope = serviceScope,
                magnificationCoordinator = registry.coordinator,
            )
        }
        controller.connect()
        overlaySessionController = controller
        Log.i(TAG, "Accessibility service connected")
    }

    private fun createSessionOverlay(
        gate: WangNuniSessionGate,
        serviceScope: CoroutineScope,
        magnificationCoordinator: MagnificationCoordinator,
    ): WangNuniSessionOverlay {
        // Closing the old touch-read objects before the new ones exist keeps two sessions from
        // sharing overlays, signal receivers or state collectors.
        closeTouchRead()
        exitTtsCoordinator?.close()
        // Each session gets its own TTS coordinator, initialized at once. Any earlier one was
        // closed on the line above.
        val speechCoordinator = TtsCoordinator(createKoreanSpeechEngine(this)).also(TtsCoordinator::initialize)
        exitTtsCoordinator = speechCoordinator
        // The old announcement registration is closed before a new one is installed, so
        // magnification results are announced through only one coordinator.
        magnificationSpeechRegistration?.close()
        magnificationSpeechRegistration = magnificationCoordinator.installResultAnnouncements(
            MagnificationResultSpeech(
                ttsCoordinator = speechCoordinator,
                text = AndroidMagnificationSpeechText(this),
                enabled = { latestActionGuidanceEnabled },
                speechRate = { latestSpeechRate },
            ),
        )
        // lateinit lets the overlay and selection callbacks capture objects built further down;
        // all three are assigned before this method returns.
        lateinit var coordinator: WangNuniExitCoordinator
        lateinit var touchRead: TouchReadCoordinator
        lateinit var touchReadSpeech: TouchReadSpeechController
        // onExit cancels any pan, backs out of touch-read, and only then asks the exit coordinator
        // to exit.
        val overlay = FloatingMagnifierController(
            context = this,
            coordinator = magnificationCoordinator,
            onExit = {
                magnificationCoordinator.cancelPan()
                touchReadCoordinator?.onBack()
                coordinator.requestExit()
            },
            onTouchReadAction = {
                touchReadRequestGate?.onReadButton()
            },
            onMessageRateAction = { rate ->
                if (touchReadSpeech.changeMessageRate(rate)) {
                    // The cache is updated and the rate saved only when the speech controller
                    // accepts the change; a rejected rate leaves both as they were.
                    latestMessageSpeechRate = rate
                    // The save runs on the service scope. If the repository then emits again, the
                    // collector applies the same rate a second time, which changes nothing.
                    serviceScope.launch {
                        BigEyeSettingsProvider.repository(this@BigEyeAccessibilityService)
                            .setMessageSpeechRate(rate)
                    }
                }
            },
            onConfigurationChangedAction = {
                touchReadSelectionOverlay?.onConfigurationChanged()
                touchReadCoordinator?.onConfigurationChanged()
            },
            onHome = {
                FloatingHomeAction(
                    cancelPan = magnificationCoordinator::cancelPan,
                    resetMagnification = magnificationCoordinator::reset,
                    speakGuidance = {
                        speechCoordinator.updateSpeechRate(latestSpeechRate)
                        speechCoordinator.speakGuidance(getString(R.string.guidance_home))
                    },
                    openWangNuniHome = { startActivity(createWangNuniHomeIntent(this)) },
                ).run(guidanceEnabled = latestActionGuidanceEnabled)
            },
        )
        // The new overlay gets the cached settings at once, because the collector only pushes
        // values when the next emission arrives.
        overlay.updateSettings(
            size = latestButtonSize,
            side = latestButtonSide,
        )
        overlay.setMessageSpeechRate(latestMessageSpeechRate)
        floatingController = overlay
        // The environment takes the panel bounds and overlay view from this session's overlay
        // through method references, so it always sees their current values.
        val environment = AndroidTouchReadEnvironment(
            service = this,
            panelBounds = overlay::currentPanelBounds,
            hapticTarget = overlay::currentOverlayView,
        ).also { touchReadEnvironment = it }
        // When the selection becomes invalid, the coordinator is told through its
        // configuration-change path; touchRead is assigned further down, before any selection can
        // exist.
        val selection = TouchReadSelectionOverlayController(
            host = WindowManagerTouchReadSelectionOverlayHost(
                context = this,
                windowManager = getSystemService(WINDOW_SERVICE) as WindowManager,
                visualSafeRegion = environment::safeRegion,
            ),
            onSelectionInvalidated = { touchRead.onConfigurationChanged() },
        ).also { touchReadSelectionOverlay = it }
        // The resolver combines reading accessibility nodes (with auto-centering of the magnified
        // view) with region capture plus OCR, all limited by the environment's safe area.
        val hybridResolver = HybridTouchReadResolver(
            nodeResolver = AutoCenteringTouchReadResolver(
                delegate = AndroidAccessibilityWindowReader(
                    service = this,
                    nodeBoundsSpace = { TouchSelectionCoordinatePolicy.nodeBoundsSpace },
                    coordinateCandidates = TouchSelectionCoordinatePolicy::forGetBoundsInScreen,
                ),
                safeRegion = environment::safeRegion,
                autoCenter = { from, to ->
                    magnificationCoordinator.autoCenterBubble(
                        FloatPoint(from.x, from.y),
                        FloatPoint(to.x, to.y),
                    )
                },
            ),
            regionSelection = InvisibleTouchRegionSelection(),
            capture = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On API 30 (R) and later, the screen is captured through the accessibility
                // service's own screenshot support.
                AndroidAccessibilityScreenshotCapture(this)
            } else {
                // Below API 30 (R), capture goes through media projection instead.
                AndroidMediaProjectionCapture(this)
            },
            ocr = ScreenReadKoreanOcrEngine(),
            safeArea = environment::screenReadSafeArea,
        ).also { hybridTouchReadResolver = it }
        touchReadSpeech = TouchReadSpeechController(
            ttsCoordinator = speechCoordinator,
            initialMessageRate = latestMessageSpeechRate,
        )
        // Published so the settings collector can reach this session's speech controller.
        activeTouchReadSpeech = touchReadSpeech
        touchRead = TouchReadCoordinator(
            selection = selection,
            resolver = hybridResolver,
            speech = touchReadSpeech,
            haptic = AndroidTouchReadHaptic(environment),
            clock = AndroidTouchReadClock(),
            highlight = NoOpTouchReadHighlight,
            onTerminalError = { error ->
                // Errors from a replaced session are not spoken.
                if (touchReadCoordinator === touchRead) {
                    speechCoordinator.speakGuidance(WangNuniTouchReadErrorText.forError(error))
                }
            },
        ).also { touchReadCoordinator = it }
        // Each read request is checked for TalkBack and for a locked screen before the visible
        // screen is read. The DeviceLocked reason is spoken with the locked-screen message, and
        // any other reason with the TalkBack message.
        touchReadRequestGate = WangNuniTouchReadRequestGate(
            isTalkBackEnabled = environment::isTouchExplorationEnabled,
            isDeviceLocked = environment::isDeviceLocked,
            readVisibleScreen = touchRead::onReadButton,
            announceUnavailable = { reason ->
                speechCoordinator.speakGuidance(
                    if (reason == TouchReadUnavailableReason.DeviceLocked) {
                        "화면이 잠겨 있어 왕눈이 읽기를 사용하지 않습니다"
                    } else {
                        "TalkBack이 켜져 있어 왕눈이 읽기를 사용하지 않습니다"
                    },
                )
            },
        )
        // Restores are scheduled on a main-looper handler, so overlay.show runs on the UI thread.
        val restoreScheduler = AndroidWangNuniPanelRestoreScheduler(Handler(Looper.getMainLooper()))
        // While a read is in progress this owner hides the panel and collapses it, then brings it
        // back through the restore scheduler.
        WangNuniTouchReadPanelVisibilityOwner(
            hide = overlay::hide,
            suspendPanelActions = {
                overlay.panelMode = FloatingPanelMode.Collapsed
            },
            restore = overlay::show,
            restoreScheduler = restoreScheduler,
        ).also { touchReadPanelVisibilityOwner = it }.apply {
            // The state collector runs on the service scope. The identity check inside it drops
            // states from a coordinator that has already been replaced.
            val stateJob = serviceScope.launch {
                touchRead.state.collect { state ->
                    if (touchReadCoordinator !== touchRead) return@collect
                    // Inside apply, onState goes to the panel visibility owner first, then the
                    // same state sets the read button's look.
                    onState(state)
                    overlay.setTouchReadPresentation(TouchReadButtonPresentation.from(state))
                }
            }
            // The collector job is wrapped as a registration, so closeTouchRead closing the
            // presentation owner cancels this collection.
            touchReadPresentationOwner.replace(stateJob.asTouchReadPresentationRegistration())
            // A locked device is checked before touch exploration, so it wins when both apply;
            // null means reading is available. The owner is started as soon as it is built.
            touchReadAvailabilityOwner = WangNuniTouchReadAvailabilityOwner(
                currentReason = {
                    when {
                        environment.isDeviceLocked() -> TouchReadUnavailableReason.DeviceLocked
                        environment.isTouchExplorationEnabled() -> TouchReadUnavailableReason.TouchExploration
                        else -> null
                    }
                },
                applyAvailability = touchRead::setUnavailable,
                registerSignals = ::registerTouchReadAvailabilitySignals,
            ).also(WangNuniTouchReadAvailabilityOwner::start)
        }
        // The exit coordinator ties together haptics, cancelling pending actions, spoken exit
        // guidance, magnification reset, overlay hiding and release, the session gate, screen
        // cleanup and going home.
        coordinator = WangNuniExitCoordinator(
            scope = serviceScope,
            haptic = ExitHaptic(overlay::performExitHaptic),
            pendingActions = ExitPendingActions(WangNuniPendingActionRegistry.instance::cancelPending),
            speech = TtsExitSpeech(speechCoordinator),
            exitAnnouncement = getString(R.string.guidance_exit),
            magnificationReset = {
                magnificationSpeechRegistration?.close()
                magnificationSpeechRegistration = null
                magnificationCoordinator.reset()
            },
            presentation = object : ExitPresentation {
                override fun hide() {
                    overlaySessionController?.hideOverlay()
                }

                override fun release() {
                    overlaySessionController?.releaseOverlay()
                }
            },
            sessionGate = gate,
            screenCleanup = WangNuniExitCleanupRegistry.instance,
            homeNavigator = AndroidHomeNavigator(this),
            onCleanupFailure = { error ->
                Log.w(TAG, "Exit cleanup step failed", error)
            },
        ).also { exitCoordinator = it }
        // The previous exit registration is dropped before the new one is added, so exit requests
        // reach only the current session's coordinator.
        exitRequestRegistration?.close()
        exitRequestRegistration = WangNuniExitRequestRegistry.register(SERVICE_EXIT_PRIORITY) {
            coordinator.requestExit()
        }
        // show attaches the overlay to the visibility registry instead of showing it directly.
        // release detaches it and clears floatingController only if no newer session has replaced
        // it.
        return object : WangNuniSessionOverlay {
            override fun show() {
                FloatingMagnifierVisibilityRegistry.instance.attach(overlay)
            }

            override fun hide() {
                overlay.hide()
            }

            override fun release() {
                FloatingMagnifierVisibilityRegistry.instance.detach(overlay)
                if (floatingController === overlay) floatingController = null
            }
        }
    }

    /**
     * Every accessibility event makes availability be checked again, which covers lock and
     * TalkBack changes that the registered signals miss; with no session this does nothing and
     * returns Unit.
     */
    override fun onAccessibilityEvent(event: AccessibilityEvent?) = touchReadAvailabilityOwner?.refresh() ?: Unit

    /**
     * On interrupt, any active read is backed out; with no session this does nothing.
     */
    override fun onInterrupt() {
        touchReadCoordinator?.onBack()
    }

    /**
     * The lifecycle runs its teardown steps before the framework unbind.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        exitLifecycle.onUnbind()
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        exitLifecycle.onDestroy()
        super.onDestroy()
    }

    /**
     * Cancelling the scope stops the settings collector and every session coroutine launched on
     * it.
     */
    private fun cancelSettingsCollection() {
        settingsScope?.cancel()
        settingsScope = null
    }

    private fun closeTouchRead() {
        // Plain references are dropped first. Then the availability owner, panel owner and
        // presentation collector are closed, before the coordinator they call into.
        activeTouchReadSpeech = null
        touchReadRequestGate = null
        touchReadEnvironment = null
        touchReadAvailabilityOwner?.close()
        touchReadAvailabilityOwner = null
        touchReadPanelVisibilityOwner?.close()
        touchReadPanelVisibilityOwner = null
        touchReadPresentationOwner.close()
        // Fields are cleared before closing so callbacks fired during close see no active session.
        val coordinator = touchReadCoordinator
        touchReadCoordinator = null
        coordinator?.close()
        val hybridResolver = hybridTouchReadResolver
        hybridTouchReadResolver = null
        hybridResolver?.close()
        val selection = touchReadSelectionOverlay
        touchReadSelectionOverlay = null
        selection?.close()
    }

    /**
     * Availability is re-checked when touch exploration changes and when the screen turns off,
     * turns on or is unlocked. The returned registration is already open, and closing it removes
     * both the listener and the receiver.
     */
    private fun registerTouchReadAvailabilitySignals(onSignal: () -> Unit): AutoCloseable {
        val accessibilityManager = getSystemService(AccessibilityManager::class.java)
        val touchStateListener = AccessibilityManager.TouchExplorationStateChangeListener { onSignal() }
        val deviceReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (
                    intent?.action == Intent.ACTION_SCREEN_OFF ||
                    intent?.action == Intent.ACTION_SCREEN_ON ||
                    intent?.action == Intent.ACTION_USER_PRESENT
                ) {
                    onSignal()
                }
            }
        }
        // The filter lists the same three actions that onReceive checks.
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        return WangNuniTouchReadSignalRegistration(
            registerTouchExplorationSignal = {
                accessibilityManager?.addTouchExplorationStateChangeListener(touchStateListener) == true
            },
            unregisterTouchExplorationSignal = {
                accessibilityManager?.removeTouchExplorationStateChangeListener(touchStateListener)
            },
            registerDeviceStateSignal = {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // From API 33 (TIRAMISU) an export flag is required. A non-exported receiver
                    // still gets these system broadcasts.
                    registerReceiver(deviceReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
                } else {
                    @Suppress("DEPRECATION")
                    registerReceiver(deviceReceiver, filter)
                }
            },
            unregisterDeviceStateSignal = {
                unregisterReceiver(deviceReceiver)
            },
        ).open()
    }

    /**
     * The exit registration is closed and the coordinator told that speech is gone before the
     * fields are cleared. The session is disconnected last, so nothing it triggers can reach the
     * old coordinator or overlay.
     */
    private fun disconnectOverlaySession() {
        exitRequestRegistration?.close()
        exitRequestRegistration = null
        exitCoordinator?.onSpeechOwnerUnavailable()
        val session = overlaySessionController
        overlaySessionController = null
        floatingController = null
        exitCoordinator = null
        session?.disconnect()
    }

    private fun closeExitTts() {
        magnificationSpeechRegistration?.close()
        magnificationSpeechRegistration = null
        // The field is cleared before close, the same pattern as in closeTouchRead.
        val coordinator = exitTtsCoordinator
        exitTtsCoordinator = null
        coordinator?.close()
    }

    private fun disconnectManager() {
        // Returns early when there is no manager, so a second call does nothing.
        val connectedManager = manager ?: return
        manager = null
        MagnificationSessionRegistry.instance.disconnect(connectedManager)
        Log.i(TAG, "Accessibility service disconnected")
    }

    private companion object {
        /**
         * Priority passed with this service's exit handler to the exit request registry.
         */
        const val SERVICE_EXIT_PRIORITY = 100
        const val TAG = "BigEyeMagnification"
    }
}

/**
 * Wraps the job's bound cancel, so closing the registration cancels the coroutine.
 */
internal fun Job.asTouchReadPresentationRegistration(): TouchReadPresentationRegistration {
    return TouchReadPresentationRegistration(::cancel)
}
