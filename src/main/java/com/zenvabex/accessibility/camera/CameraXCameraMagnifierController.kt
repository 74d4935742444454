/*
 * Drives the rear camera through CameraX for a magnifier. bind loads the process camera provider
 * asynchronously, binds a preview to the given lifecycle owner and reports the zoom range and
 * flash support. Each call except release carries a generation number. bind makes that number the
 * active one, and asynchronous results are dropped once a newer bind or release has run. snapshot
 * keeps a private copy of the preview bitmap, which snapshotForOcr later turns into a frame owned
 * by OCR. Public methods share one lock, and future listeners run on the main executor.
 */
package com.zenvabex.accessibility.camera

import android.content.Context
import android.graphics.Bitmap
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.zenvabex.accessibility.ocr.OcrInputFrame
import com.zenvabex.accessibility.ocr.OwnedBitmapOcrInputFrame
import java.util.concurrent.Executor

class CameraXCameraMagnifierController(
    context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val previewView: PreviewView,
    private val mainExecutor: Executor = ContextCompat.getMainExecutor(context),
) : CameraMagnifierPort {
    private val applicationContext = context.applicationContext
    private var provider: ProcessCameraProvider? = null
    private var camera: Camera? = null
    private var preview: Preview? = null
    /**
     * Once set, this flag stays true: bind becomes a no-op and every generation check fails.
     */
    private var released = false
    /**
     * Starts at -1, so no generation matches until bind stores one.
     */
    private var activeGeneration = -1L
    /**
     * Holds an immutable copy of the last snapshot for OCR. Each snapshot replaces it and release
     * clears it.
     */
    private var frozenOcrSource: Bitmap? = null

    @Synchronized
    override fun bind(generation: Long, callback: (Long, CameraBindResult) -> Unit) {
        if (released) return
        // A later bind overwrites this value, so the listener of an earlier bind finds its
        // generation stale and drops its result.
        activeGeneration = generation
        val future = ProcessCameraProvider.getInstance(applicationContext)
        future.addListener(
            {
                // A failed or cancelled provider future becomes null and is reported as Failed.
                val current = runCatching { future.get() }.getOrNull()
                if (current == null) {
                    callbackIfActive(generation, callback, CameraBindResult.Failed)
                } else {
                    bindPreview(generation, current, callback)
                }
            },
            mainExecutor,
        )
    }

    @Synchronized
    private fun bindPreview(
        generation: Long,
        cameraProvider: ProcessCameraProvider,
        callback: (Long, CameraBindResult) -> Unit,
    ) {
        // This is checked again on the main executor, because release or a newer bind may have run
        // while the provider loaded.
        if (!isActive(generation)) return
        val hasRearCamera = runCatching {
            cameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)
        }.getOrNull()
        // If hasCamera throws, the result maps to null and so to Failed. A plain false is reported
        // as RearCameraUnavailable.
        when (hasRearCamera) {
            true -> Unit
            false -> {
                callback(generation, CameraBindResult.RearCameraUnavailable)
                return
            }
            null -> {
                callback(generation, CameraBindResult.Failed)
                return
            }
        }
        val newPreview = Preview.Builder().build().also {
            it.setSurfaceProvider(previewView.surfaceProvider)
        }
        val result = runCatching {
            // Drops the preview from an earlier bind before the new one is bound.
            preview?.let { cameraProvider.unbind(it) }
            val newCamera = cameraProvider.bindToLifecycle(
                lifecycleOwner,
                CameraSelector.DEFAULT_BACK_CAMERA,
                newPreview,
            )
            provider = cameraProvider
            preview = newPreview
            camera = newCamera
            // A missing zoom state falls back to ratio 1 for min, max and current, giving
            // normalized(1, 1, 1).
            val zoomState = newCamera.cameraInfo.zoomState.value
            val zoom = CameraZoom.normalized(
                zoomState?.minZoomRatio ?: 1f,
                zoomState?.maxZoomRatio ?: 1f,
                zoomState?.zoomRatio ?: 1f,
            )
            callback(generation, CameraBindResult.Ready(zoom, newCamera.cameraInfo.hasFlashUnit()))
        }
        // Any exception in the block above, including one from the Ready callback, unbinds the new
        // preview and reports Failed if still active.
        if (result.isFailure) {
            runCatching { cameraProvider.unbind(newPreview) }
            callbackIfActive(generation, callback, CameraBindResult.Failed)
        }
    }

    @Synchronized
    override fun setZoomRatio(
        generation: Long,
        ratio: Float,
        callback: (Long, CameraCommandResult) -> Unit,
    ) {
        val commandCamera = camera
        // A stale generation or an unbound camera is reported as Failed at once rather than
        // silently dropped.
        if (!isActive(generation) || commandCamera == null) {
            callback(generation, CameraCommandResult.Failed)
            return
        }
        // A throw from setZoomRatio yields null. The outcome of the returned future is reported
        // later on the main executor.
        val future = runCatching { commandCamera.cameraControl.setZoomRatio(ratio) }.getOrNull()
        if (future == null) {
            callback(generation, CameraCommandResult.Failed)
            return
        }
        future.addListener(
            {
                val result = runCatching { future.get() }.isSuccess
                callbackIfActive(
                    generation,
                    callback,
                    if (result) CameraCommandResult.Success else CameraCommandResult.Failed,
                )
            },
            mainExecutor,
        )
    }

    @Synchronized
    override fun setTorch(
        generation: Long,
        enabled: Boolean,
        callback: (Long, CameraCommandResult) -> Unit,
    ) {
        val commandCamera = camera
        if (!isActive(generation) || commandCamera == null) {
            callback(generation, CameraCommandResult.Failed)
            return
        }
        // Turning the torch on needs a flash unit, but turning it off is always attempted.
        if (enabled && !commandCamera.cameraInfo.hasFlashUnit()) {
            callback(generation, CameraCommandResult.Failed)
            return
        }
        val future = runCatching { commandCamera.cameraControl.enableTorch(enabled) }.getOrNull()
        if (future == null) {
            callback(generation, CameraCommandResult.Failed)
            return
        }
        future.addListener(
            {
                val result = runCatching { future.get() }.isSuccess
                callbackIfActive(
                    generation,
                    callback,
                    if (result) CameraCommandResult.Success else CameraCommandResult.Failed,
                )
            },
            mainExecutor,
        )
    }

    @Synchronized
    override fun snapshot(generation: Long, callback: (Long, FrozenFrame?) -> Unit) {
        if (!isActive(generation)) {
            callback(generation, null)
            return
        }
        val bitmap = runCatching { previewView.bitmap }.getOrNull()
        // The copy falls back to ARGB_8888 when the bitmap has no config. A null bitmap clears the
        // stored OCR source.
        frozenOcrSource = bitmap?.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, false)
        callback(generation, bitmap?.let(::BitmapFrozenFrame))
    }

    @Synchronized
    override fun snapshotForOcr(generation: Long, callback: (Long, OcrInputFrame?) -> Unit) {
        // The generation is the OCR request's own number, echoed back; it is not a bind
        // generation, so only a release stops the snapshot.
        if (released) {
            callback(generation, null)
            return
        }
        // No stored snapshot, or a null from createOcrBitmap, gives the callback a null frame.
        val frame = frozenOcrSource?.let { source ->
            createOcrBitmap(source)?.let { owned -> OwnedBitmapOcrInputFrame(generation, owned) }
        }
        callback(generation, frame)
    }

    @Synchronized
    override fun release() {
        if (released) return
        released = true
        // This advances the generation as well as setting released, so no pending generation
        // matches.
        activeGeneration += 1L
        // The torch is switched off before the camera reference is dropped, and a failure here
        // does not stop the rest of release.
        camera?.let { active -> runCatching { active.cameraControl.enableTorch(false) } }
        val activePreview = preview
        val activeProvider = provider
        camera = null
        preview = null
        provider = null
        frozenOcrSource = null
        // Unbinding needs both references captured above, and any error from unbind is swallowed.
        if (activePreview != null && activeProvider != null) {
            runCatching { activeProvider.unbind(activePreview) }
        }
    }

    /**
     * Listeners on the main executor call this, so it takes the same lock as the public methods
     * before checking the generation.
     */
    @Synchronized
    private fun <T> callbackIfActive(generation: Long, callback: (Long, T) -> Unit, result: T) {
        if (isActive(generation)) callback(generation, result)
    }

    /**
     * This has no lock of its own, and every caller shown already holds it.
     */
    private fun isActive(generation: Long): Boolean = !released && generation == activeGeneration
}
