/*
 * Hosts the app's Compose root. It builds one speech coordinator, one action-guidance coordinator
 * and one exit coordinator, then routes between the splash, home, magnification setup, camera,
 * reader, guardian settings and placeholder screens. A home tap reaches a HomeActionSubmitter
 * together with its guidance phrase and a callback. That callback toggles magnification, launches
 * an external app through AppLauncher, or navigates. A failed launch replaces the whole navigation
 * graph with a failure screen. Exit requests from any screen go through the global exit registry
 * to the exit coordinator registered here.
 */
package com.zenvabex.accessibility.navigation

import android.content.Context
import android.view.HapticFeedbackConstants
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.zenvabex.accessibility.R
import com.zenvabex.accessibility.accessibility.AccessibilityStatusHelper
import com.zenvabex.accessibility.accessibility.MagnificationCoordinator
import com.zenvabex.accessibility.accessibility.MagnificationScreen
import com.zenvabex.accessibility.accessibility.MagnificationSessionRegistry
import com.zenvabex.accessibility.camera.CameraMagnifierRoute
import com.zenvabex.accessibility.document.DocumentReaderRoute
import com.zenvabex.accessibility.exit.createActivityExitCoordinator
import com.zenvabex.accessibility.exit.WangNuniExitRequestRegistry
import com.zenvabex.accessibility.exit.WangNuniPendingActionRegistry
import com.zenvabex.accessibility.launcher.AppLauncher
import com.zenvabex.accessibility.launcher.LaunchResult
import com.zenvabex.accessibility.launcher.LaunchTarget
import com.zenvabex.accessibility.launcher.createAndroidAppLauncher
import com.zenvabex.accessibility.settings.BigEyeSettingsProvider
import com.zenvabex.accessibility.settings.GuardianSettingsRoute
import com.zenvabex.accessibility.settings.SettingsDefaults
import com.zenvabex.accessibility.settings.SettingsRepository
import com.zenvabex.accessibility.tts.TtsCoordinator
import com.zenvabex.accessibility.tts.createKoreanSpeechEngine
import com.zenvabex.accessibility.ui.home.FatherHomeScreen
import com.zenvabex.accessibility.ui.home.HomeAction
import com.zenvabex.accessibility.ui.home.HomeActionGuidanceCoordinator
import com.zenvabex.accessibility.ui.home.HomeActionSubmitter
import com.zenvabex.accessibility.ui.home.guidancePhraseResource
import com.zenvabex.accessibility.ui.launcher.LaunchFailureScreen
import com.zenvabex.accessibility.ui.launcher.LaunchFailureUi
import com.zenvabex.accessibility.ui.magnification.MagnificationSetupScreen
import com.zenvabex.accessibility.ui.shell.FeatureShellScreen
import com.zenvabex.accessibility.ui.splash.WangNuniSplashScreen
import com.zenvabex.accessibility.ui.splash.WangNuniSplashState

/**
 * Every collaborator has a default, so the caller can supply its own navigation controller,
 * coordinator, launchers, repository or submitter. When settingsRepository or actionSubmitter is
 * null, the default is built inside the composition.
 */
@Composable
fun BigEyeApp(
    modifier: Modifier = Modifier,
    navController: NavHostController = rememberNavController(),
    startDestination: String = BigEyeDestination.Splash.route,
    splashDurationMillis: Long = WangNuniSplashState.DEFAULT_DURATION_MILLIS,
    coordinator: MagnificationCoordinator = MagnificationSessionRegistry.instance.coordinator,
    settingsLauncher: (Context) -> Boolean = ::openAccessibilitySettings,
    appLauncherFactory: (Context) -> AppLauncher = ::createAndroidAppLauncher,
    settingsRepository: SettingsRepository? = null,
    actionSubmitter: HomeActionSubmitter? = null,
) {
    val context = LocalContext.current
    val hapticView = LocalView.current
    val appScope = rememberCoroutineScope()
    // A supplied repository wins; otherwise the provider's repository for this context is used.
    // The result is remembered until the context or the supplied repository changes.
    val resolvedSettingsRepository = remember(context, settingsRepository) {
        settingsRepository ?: BigEyeSettingsProvider.repository(context)
    }
    val magnificationState by coordinator.state.collectAsState()
    // Until the repository emits its first value, screens see SettingsDefaults.userSettings.
    val userSettings by resolvedSettingsRepository.settings.collectAsState(SettingsDefaults.userSettings)
    // The remembered coordinators below hold lambdas that read this holder. Those lambdas
    // therefore see the latest settings without the coordinators being rebuilt when settings
    // change.
    val currentUserSettings by rememberUpdatedState(userSettings)
    val appLauncher = remember(context, appLauncherFactory) { appLauncherFactory(context.applicationContext) }
    // There is one speech coordinator per context, initialized as soon as it is created. Guidance,
    // exit and the reader prompt all share it, and the DisposableEffect below closes it.
    val sharedTtsCoordinator = remember(context) {
        TtsCoordinator(
            engine = createKoreanSpeechEngine(context.applicationContext),
        ).apply { initialize() }
    }
    val homeActionGuidanceCoordinator = remember(
        appScope,
        sharedTtsCoordinator,
        resolvedSettingsRepository,
        hapticView,
    ) {
        // Whether guidance is enabled, and the speech rate, are read through lambdas at the moment
        // each action is submitted. A settings change therefore applies to the next tap.
        HomeActionGuidanceCoordinator(
            scope = appScope,
            ttsCoordinator = sharedTtsCoordinator,
            guidanceEnabled = { currentUserSettings.actionGuidanceEnabled },
            speechRate = { currentUserSettings.speechRate },
            haptic = {
                hapticView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
            },
        )
    }
    val activityExitCoordinator = remember(
        context,
        appScope,
        sharedTtsCoordinator,
        homeActionGuidanceCoordinator,
        hapticView,
    ) {
        // The exit path is handed cancelPending and coordinator::reset. An exit can then drop a
        // queued guided action and clear magnification state as well as announcing the exit and
        // vibrating.
        createActivityExitCoordinator(
            context = context.applicationContext,
            scope = appScope,
            ttsCoordinator = sharedTtsCoordinator,
            exitAnnouncement = context.getString(R.string.guidance_exit),
            haptic = {
                hapticView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            },
            cancelPending = homeActionGuidanceCoordinator::cancelPending,
            resetMagnification = coordinator::reset,
        )
    }
    val resolvedActionSubmitter = remember(
        actionSubmitter,
        homeActionGuidanceCoordinator,
    ) {
        // An injected submitter replaces the guidance coordinator entirely. The default forwards
        // each call unchanged to homeActionGuidanceCoordinator.submit.
        actionSubmitter
            ?: HomeActionSubmitter { action, guidanceText, execute ->
                homeActionGuidanceCoordinator.submit(action, guidanceText, execute)
            }
    }
    DisposableEffect(
        homeActionGuidanceCoordinator,
        activityExitCoordinator,
    ) {
        // The global registry holds this coordinator's cancelPending so that code outside this
        // composition can cancel a queued home action.
        val pendingActionRegistration = WangNuniPendingActionRegistry.instance.register(
            homeActionGuidanceCoordinator::cancelPending,
        )
        // Registers this composition as the handler of exit requests. exitApp below, and any other
        // caller of WangNuniExitRequestRegistry.requestExit, ends up in
        // activityExitCoordinator.requestExit.
        val exitRegistration = WangNuniExitRequestRegistry.register {
            activityExitCoordinator.requestExit()
        }
        // The registrations are closed before the coordinators they point to. A request arriving
        // during teardown therefore cannot reach a coordinator that is already closed.
        onDispose {
            exitRegistration.close()
            pendingActionRegistration.close()
            homeActionGuidanceCoordinator.close()
            sharedTtsCoordinator.close()
        }
    }
    // Remembered with no keys, so every screen receives the same lambda instance. Exit always goes
    // through the registry rather than calling the coordinator directly.
    val exitApp = remember<() -> Unit> {
        {
            WangNuniExitRequestRegistry.requestExit()
        }
    }
    // Holds the string resource of the last launch failure, or null when there is none. Because it
    // is saveable, the failure screen survives activity recreation.
    var launchFailureMessageRes by rememberSaveable { mutableStateOf<Int?>(null) }
    // A local copy lets the null check smart-cast; the delegated property cannot be smart-cast.
    val failureMessageRes = launchFailureMessageRes
    // A failed external launch replaces the navigation graph until it is dismissed.
    if (failureMessageRes != null) {
        LaunchFailureScreen(
            failure = LaunchFailureUi(failureMessageRes),
            onReturnHome = { launchFailureMessageRes = null },
            onExit = exitApp,
            modifier = modifier,
        )
        // The early return keeps the NavHost out of the composition while the failure screen is
        // shown.
        return
    }

    NavHost(
        navController = navController,
        startDestination = startDestination,
        modifier = modifier,
    ) {
        composable(BigEyeDestination.Splash.route) {
            // Popping up to Splash with inclusive removes the splash screen, so Back from Home
            // does not return to it. launchSingleTop keeps a repeated onFinished from stacking a
            // second Home.
            val showHome = remember(navController) {
                {
                    navController.navigate(BigEyeDestination.Home.route) {
                        popUpTo(BigEyeDestination.Splash.route) { inclusive = true }
                        launchSingleTop = true
                    }
                }
            }
            WangNuniSplashScreen(
                onFinished = showHome,
                durationMillis = splashDurationMillis,
            )
        }
        composable(BigEyeDestination.Home.route) {
            // Exit skips the submitter and its guidance phrase. Every other action is wrapped in
            // executeAction, which runs only when the submitter invokes it.
            val onHomeAction = remember(
                coordinator,
                navController,
                appLauncher,
                resolvedActionSubmitter,
                context,
            ) {
                { action: HomeAction ->
                    if (action == HomeAction.Exit) {
                        exitApp()
                    } else {
                        val executeAction = {
                            when {
                                // The state is read right after toggle(), so navigation follows
                                // the screen that the toggle produced. If the screen stays Home,
                                // for example when magnification turns off, the app stays on Home.
                                action == HomeAction.OpenMagnification -> {
                                    coordinator.toggle()
                                    if (coordinator.state.value.screen != MagnificationScreen.Home) {
                                        navController.navigate(BigEyeDestination.Magnification.route)
                                    }
                                }

                                // Only the four external-app actions get past this condition, and
                                // requireNotNull relies on that same check.
                                launchTargetOrNull(action) != null -> {
                                    val target = requireNotNull(launchTargetOrNull(action))
                                    val result = appLauncher.launch(target)
                                    // Any result other than Success becomes a message resource,
                                    // which switches the app to the failure screen on the next
                                    // recomposition.
                                    if (result != LaunchResult.Success) {
                                        launchFailureMessageRes = LaunchFailureUi.from(target, result).messageRes
                                    }
                                }

                                else -> navController.navigate(getDestination(action).route)
                            }
                        }
                        // The phrase is resolved from resources at tap time, for example the
                        // guidance text for OpenCamera before the Camera route opens.
                        resolvedActionSubmitter.submit(
                            action = action,
                            phrase = context.getString(action.guidancePhraseResource()),
                            execute = executeAction,
                        )
                    }
                }
            }
            FatherHomeScreen(
                onAction = onHomeAction,
                magnificationState = magnificationState,
                settings = userSettings,
            )
        }
        composable(BigEyeDestination.Magnification.route) {
            // Whenever the coordinator's screen becomes Home, this route pops back to the Home
            // destination. That covers, for example, setup finishing or the state being reset.
            LaunchedEffect(magnificationState.screen) {
                if (magnificationState.screen == MagnificationScreen.Home) {
                    navController.returnHome()
                }
            }
            val onOpenSettings = remember(settingsLauncher, context, coordinator) {
                {
                    // The launcher returns false when the system settings screen could not be
                    // opened. In that case the coordinator shows manual setup instructions
                    // instead.
                    if (!settingsLauncher(context)) {
                        coordinator.showManualSetup()
                    }
                }
            }
            // The setup is dismissed before navigating, so the coordinator state no longer points
            // at a setup screen once Home is shown.
            val onClose = remember(coordinator, navController) {
                {
                    coordinator.dismissSetup()
                    navController.returnHome()
                }
            }
            val onRefresh = remember(context, coordinator) {
                {
                    // The service state is read fresh from the system on each retry. It is pushed
                    // into the coordinator before refresh and retry, so both of those see the
                    // current value.
                    val enabled = AccessibilityStatusHelper.isBigEyeAccessibilityServiceEnabled(context)
                    coordinator.refreshServiceStatus(enabled)
                    coordinator.refresh()
                    coordinator.retry()
                }
            }
            MagnificationSetupScreen(
                screen = magnificationState.screen,
                onOpenSettings = onOpenSettings,
                onLater = onClose,
                onRetry = onRefresh,
                onExit = exitApp,
            )
        }
        composable(BigEyeDestination.Camera.route) {
            val returnHome = remember(navController) { { navController.returnHome() } }
            CameraMagnifierRoute(
                onReturnHome = returnHome,
                onExit = exitApp,
                settingsRepository = resolvedSettingsRepository,
            )
        }
        composable(BigEyeDestination.Reader.route) {
            val returnHome = remember(navController) { { navController.returnHome() } }
            // Keyed on the settings value, this lambda is rebuilt whenever the settings change. It
            // speaks a fixed prompt only while action guidance is enabled.
            val speakReaderSelectionPrompt = remember(
                currentUserSettings,
                sharedTtsCoordinator,
            ) {
                {
                    if (currentUserSettings.actionGuidanceEnabled) {
                        sharedTtsCoordinator.speakGuidance(
                            "읽을 방법을 선택해 주세요",
                        )
                    }
                }
            }
            // The reader's speech rate comes from its own setting, separate from the guidance
            // speech rate.
            DocumentReaderRoute(
                onBack = returnHome,
                onExitApp = exitApp,
                onReaderStarted = speakReaderSelectionPrompt,
                readerAutoStartEnabled = currentUserSettings.readerAutoStart,
                speechRate = currentUserSettings.readerSpeechRate.value,
                readerHistoryEnabled = currentUserSettings.readerHistoryEnabled,
            )
        }
        composable(BigEyeDestination.GuardianSettings.route) {
            val returnHome = remember(navController) { { navController.returnHome() } }
            GuardianSettingsRoute(
                repository = resolvedSettingsRepository,
                onReturnHome = returnHome,
                onExit = exitApp,
            )
        }
        // Each placeholder destination gets its own route that shows a generic shell with the
        // destination's title.
        BigEyeDestination.placeholderDestinations.forEach { destination ->
            composable(destination.route) {
                val returnHome = remember(navController) { { navController.returnHome() } }
                FeatureShellScreen(
                    title = destination.title,
                    onBack = returnHome,
                    onExitApp = exitApp,
                )
            }
        }
    }
}

/**
 * Maps the in-app screen actions to routes. Actions handled elsewhere throw through error(). The
 * when has no else branch, so adding a HomeAction without deciding how it is handled stops
 * compilation.
 */
private fun getDestination(action: HomeAction): BigEyeDestination = when (action) {
    HomeAction.OpenMagnification -> error("Magnification is handled by its coordinator")
    HomeAction.Exit -> error("Exit cleanup is handled by the exit coordinator")
    HomeAction.OpenKakao,
    HomeAction.OpenPhone,
    HomeAction.OpenMessages,
    HomeAction.OpenContacts -> error("External app actions are handled by AppLauncher")
    HomeAction.OpenCamera -> BigEyeDestination.Camera
    HomeAction.OpenReader -> BigEyeDestination.Reader
    HomeAction.OpenGuardianSettings -> BigEyeDestination.GuardianSettings
}

/**
 * Returns a launch target for each of the four external-app actions and null for every other
 * action. This makes it the selector between launching an app and navigating in the home handler.
 */
private fun launchTargetOrNull(action: HomeAction): LaunchTarget? = when (action) {
    HomeAction.OpenKakao -> LaunchTarget.KakaoTalk
    HomeAction.OpenPhone -> LaunchTarget.Dialer
    HomeAction.OpenMessages -> LaunchTarget.Messages
    HomeAction.OpenContacts -> LaunchTarget.Contacts
    HomeAction.OpenMagnification,
    HomeAction.Exit,
    HomeAction.OpenCamera,
    HomeAction.OpenReader,
    HomeAction.OpenGuardianSettings -> null
}

/**
 * Clears every destination above an existing Home entry while keeping Home itself. For example,
 * the back stack Home, Camera becomes just Home. launchSingleTop stops a second Home entry from
 * being pushed.
 */
private fun NavHostController.returnHome() {
    navigate(BigEyeDestination.Home.route) {
        popUpTo(BigEyeDestination.Home.route) { inclusive = false }
        launchSingleTop = true
    }
}
