/*
 * Shows the camera magnifier: it checks the camera permission and, once that is granted, connects
 * a CameraX controller, OCR and TTS coordinators to the shared CameraMagnifierScreen. The route
 * reads the permission again each time refreshKey changes, which happens after the permission
 * dialog returns and on every resume. Until the permission is granted, it shows the permission
 * variant of the screen with empty camera callbacks. In the granted branch, the OCR state drives
 * speech: a successful result starts TTS if it is still uninitialized, and any other state resets
 * it. TTS, OCR and camera teardown go into an exit cleanup registry, so they run when the route is
 * disposed or when the app exits.
 */
package com.zenvabex.accessibility.camera

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.view.PreviewView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.zenvabex.accessibility.accessibility.FloatingMagnifierVisibilityRegistry
import com.zenvabex.accessibility.exit.WangNuniExitCleanupRegistry
import com.zenvabex.accessibility.ocr.OcrCoordinator
import com.zenvabex.accessibility.ocr.OcrEngine
import com.zenvabex.accessibility.ocr.OcrUiState
import com.zenvabex.accessibility.ocr.createKoreanOcrEngine
import com.zenvabex.accessibility.settings.BigEyeSettingsProvider
import com.zenvabex.accessibility.settings.SettingsDefaults
import com.zenvabex.accessibility.settings.SettingsRepository
import com.zenvabex.accessibility.tts.TtsCoordinator
import com.zenvabex.accessibility.tts.TtsEngine
import com.zenvabex.accessibility.tts.TtsUiState
import com.zenvabex.accessibility.tts.createKoreanSpeechEngine

private const val CAMERA_ROUTE_TAG = "BigEyeCamera"
/**
 * Intent action sent by openTtsSettings to open the system text-to-speech settings screen.
 */
private const val TTS_SETTINGS_ACTION = "com.android.settings.TTS_SETTINGS"

/**
 * Entry point for the camera route. It keeps the camera-mode visibility lease and the permission
 * refresh observer for as long as it stays composed.
 */
@Composable
fun CameraMagnifierRoute(
    onReturnHome: () -> Unit,
    onExit: () -> Unit = {},
    modifier: Modifier = Modifier,
    settingsRepository: SettingsRepository? = null,
) {
    val context = LocalContext.current
    // A repository passed in by the caller is used first; otherwise the provider's repository for
    // this context is used. The value is recomputed only when either key changes.
    val resolvedSettingsRepository = remember(context, settingsRepository) {
        settingsRepository ?: BigEyeSettingsProvider.repository(context)
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Holds the persisted requestedBefore flag, which cameraPermissionState combines with the live
    // grant and rationale checks.
    val permissionHistory = remember(context) { SharedPreferencesCameraPermissionHistory(context) }
    // cameraPermissionState runs on every recomposition, so incrementing this state is what makes
    // the permission get read again.
    var refreshKey by remember { mutableIntStateOf(value = 0) }
    var settingsLaunchFailed by remember { mutableStateOf(value = false) }
    val permissionState = cameraPermissionState(
        context = context,
        history = permissionHistory,
        refreshKey = refreshKey,
    )
    // The launcher's boolean result is ignored. The callback only bumps refreshKey so the state is
    // read again from the system.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) {
        refreshKey++
    }

    // Keyed on Unit, so camera mode is entered once for the route's lifetime. CameraModeCloser is
    // the dispose result and receives the lease.
    DisposableEffect(Unit) {
        val visibilityLease = FloatingMagnifierVisibilityRegistry.instance.enterCameraMode()
        CameraModeCloser(visibilityLease)
    }
    // Re-check the permission when returning to the screen (e.g. from system settings).
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) refreshKey++
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Returned as the dispose result, so the observer is removed when the route leaves
        // composition or the lifecycle owner changes.
        CameraLifecycleObserverRemoval(lifecycleOwner, observer)
    }

    // The granted check happens before any camera objects are created, so the controller and
    // engines exist only inside GrantedCameraMagnifierContent.
    if (permissionState == CameraPermissionState.Granted) {
        GrantedCameraMagnifierContent(
            onReturnHome = onReturnHome,
            onExit = onExit,
            modifier = modifier,
            settingsRepository = resolvedSettingsRepository,
        )
    } else {
        // No camera is bound here, so the camera state is fixed at Loading and every camera, OCR
        // and speech callback is empty.
        CameraMagnifierScreen(
            permissionState = permissionState,
            cameraState = CameraMagnifierUiState.Loading,
            modifier = modifier,
            onRequestPermission = {
                permissionHistory.requestedBefore = true
                permissionLauncher.launch(Manifest.permission.CAMERA)
            },
            onOpenSettings = { settingsLaunchFailed = !openCameraAppSettings(context) },
            settingsLaunchFailed = settingsLaunchFailed,
            onRetry = {},
            onZoomIn = {},
            onZoomOut = {},
            onFreeze = {},
            onResumeLive = {},
            onToggleTorch = {},
            onStartOcr = {},
            onRetryOcr = {},
            onRetakeOcr = {},
            onIncreaseOcrText = {},
            onDecreaseOcrText = {},
            onToggleSpeech = {},
            onOpenSpeechSettings = {},
            onRetrySpeechInitialization = {},
            onReturnHome = onReturnHome,
            onExit = onExit,
        )
    }
}

@Composable
private fun GrantedCameraMagnifierContent(
    onReturnHome: () -> Unit,
    onExit: () -> Unit,
    modifier: Modifier,
    settingsRepository: SettingsRepository,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The same PreviewView is handed to the controller and to the screen, so both render and bind
    // against one surface.
    val previewView = remember(context) { createCameraPreviewView(context) }
    // The controller gets the application context but the composition's lifecycle owner; a new
    // owner or preview view rebuilds it, along with the coordinators keyed on it.
    val controller = remember(context, lifecycleOwner, previewView) {
        CameraXCameraMagnifierController(
            context = context.applicationContext,
            lifecycleOwner = lifecycleOwner,
            previewView = previewView,
        )
    }
    val coordinator = remember(controller) { CameraMagnifierCoordinator(controller) }
    val ocrEngine = remember { createKoreanOcrEngine() }
    val ocrCoordinator = remember(controller, ocrEngine) { OcrCoordinator(controller, ocrEngine) }
    val ttsEngine = remember(context) { createKoreanSpeechEngine(context) }
    val ttsCoordinator = remember(ttsEngine) { TtsCoordinator(ttsEngine) }
    val state by coordinator.state.collectAsState()
    val ocrState by ocrCoordinator.state.collectAsState()
    val ttsState by ttsCoordinator.state.collectAsState()
    // Defaults are used until the repository emits its first value.
    val userSettings by settingsRepository.settings.collectAsState(
        initial = SettingsDefaults.userSettings,
    )

    // This also runs on first composition with the default values, and again whenever the text
    // size or speech rate changes.
    LaunchedEffect(userSettings.ocrTextSize, userSettings.speechRate) {
        ocrCoordinator.updateDefaultTextSize(
            sp = userSettings.ocrTextSize.sp,
        )
        ttsCoordinator.updateSpeechRate(rate = userSettings.speechRate.value)
    }

    // Keyed on the coordinator, so start runs once for each controller instance.
    LaunchedEffect(coordinator) { coordinator.start() }
    DisposableEffect(coordinator, ocrCoordinator, ttsCoordinator) {
        // Closes TTS and OCR and releases the camera when the route is disposed, or earlier when the
        // app exits. Failures are logged rather than rethrown.
        val cleanup = CameraRouteExitCleanup(
            registry = WangNuniExitCleanupRegistry.instance,
            closeTts = TtsCoordinatorCleanup(ttsCoordinator),
            closeOcr = OcrCoordinatorCleanup(ocrCoordinator),
            releaseCamera = CameraMagnifierCoordinatorCleanup(coordinator),
            onFailure = { throwable ->
                Log.w(CAMERA_ROUTE_TAG, "Camera route cleanup failed", throwable)
            },
        )
        // The dispose result receives the cleanup, which the exit registry can also trigger
        // earlier.
        CameraRouteExitDispose(cleanup)
    }
    // Only ocrState is a key, so ttsState is read as it stands when the effect launches. For
    // example, Success with Uninitialized leads to initialize, while a return to Idle leads to
    // reset.
    LaunchedEffect(ocrState) {
        if (ocrState is OcrUiState.Success && ttsState == TtsUiState.Uninitialized) {
            ttsCoordinator.initialize()
        }
        if (ocrState !is OcrUiState.Success) ttsCoordinator.reset()
    }
    // Speech is stopped on ON_STOP only while Speaking. On ON_RESUME, initialization is retried
    // only when the Korean voice was unavailable, for instance after returning from
    // openTtsSettings.
    DisposableEffect(lifecycleOwner, ttsCoordinator) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP && ttsCoordinator.state.value == TtsUiState.Speaking) {
                ttsCoordinator.stop()
            }
            if (
                event == Lifecycle.Event.ON_RESUME &&
                ttsCoordinator.state.value == TtsUiState.KoreanUnavailable
            ) {
                ttsCoordinator.retryInitialization()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Returned as the dispose result, so the observer is detached when either key changes or
        // the content is disposed.
        GrantedLifecycleObserverRemoval(lifecycleOwner, observer)
    }

    // Active only while OCR is not idle; otherwise back goes to the default handler. The teardown
    // order (TTS, then OCR, then camera) matches onRetakeOcr and the exit cleanup.
    BackHandler(enabled = ocrState !is OcrUiState.Idle) {
        ttsCoordinator.reset()
        ocrCoordinator.returnToCamera()
        coordinator.resumeLive()
    }
    // The permission callbacks are empty here because this branch is reached only after the
    // permission is granted.
    CameraMagnifierScreen(
        permissionState = CameraPermissionState.Granted,
        cameraState = state,
        ocrState = ocrState,
        ttsState = ttsState,
        modifier = modifier,
        previewView = previewView,
        settingsLaunchFailed = false,
        onRequestPermission = {},
        onOpenSettings = {},
        onRetry = coordinator::retry,
        onZoomIn = coordinator::zoomIn,
        onZoomOut = coordinator::zoomOut,
        onFreeze = coordinator::freeze,
        onResumeLive = coordinator::resumeLive,
        onToggleTorch = coordinator::toggleTorch,
        onStartOcr = ocrCoordinator::startRecognition,
        onRetryOcr = ocrCoordinator::retry,
        onRetakeOcr = {
            ttsCoordinator.reset()
            ocrCoordinator.returnToCamera()
            coordinator.resumeLive()
        },
        onIncreaseOcrText = ocrCoordinator::increaseTextSize,
        onDecreaseOcrText = ocrCoordinator::decreaseTextSize,
        onToggleSpeech = {
            val text = (ocrState as? OcrUiState.Success)?.text
            if (text != null) ttsCoordinator.toggle(text)
        },
        onOpenSpeechSettings = { openTtsSettings(context) },
        onRetrySpeechInitialization = ttsCoordinator::retryInitialization,
        onReturnHome = {
            ttsCoordinator.stop()
            onReturnHome()
        },
        onExit = onExit,
    )
}

/**
 * The NEW_TASK flag allows starting from a non-Activity context. Each failure to launch is turned
 * into false instead of being thrown.
 */
private fun openTtsSettings(context: Context): Boolean =
    try {
        context.startActivity(
            Intent(TTS_SETTINGS_ACTION)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        true
    } catch (e: ActivityNotFoundException) {
        false
    } catch (e: SecurityException) {
        false
    } catch (e: RuntimeException) {
        false
    }

// refreshKey is only read so that callers re-evaluate the permission when it changes.
private fun cameraPermissionState(
    context: Context,
    history: CameraPermissionHistory,
    @Suppress("UNUSED_PARAMETER") refreshKey: Int,
): CameraPermissionState {
    val granted = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.CAMERA,
    ) == PackageManager.PERMISSION_GRANTED
    val activity = context.findActivity()
    val shouldShowRationale = activity?.let {
        ActivityCompat.shouldShowRequestPermissionRationale(it, Manifest.permission.CAMERA)
    } ?: false
    return mapCameraPermission(
        granted = granted,
        requestedBefore = history.requestedBefore,
        shouldShowRationale = shouldShowRationale,
    )
}

/**
 * Opens this app's details page in system settings, addressed by a package: URI built from the
 * app's own package name. It returns false when the launch fails.
 */
private fun openCameraAppSettings(context: Context): Boolean =
    try {
        context.startActivity(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.packageName, null),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        true
    } catch (e: ActivityNotFoundException) {
        false
    } catch (e: SecurityException) {
        false
    } catch (e: RuntimeException) {
        false
    }

/**
 * Follows the baseContext chain of ContextWrapper recursively until it reaches an Activity, and
 * returns null if a context that is not a wrapper comes first.
 */
private fun Context.findActivity(): Activity? =
    when (this) {
        is Activity -> this
        is ContextWrapper -> baseContext.findActivity()
        else -> null
    }
