/*
 * Resolves a touch point to readable text, first through the node-based resolver and, when that
 * gives no text or is unsupported, through a confirmed screen region that is captured and run
 * through OCR. Every step runs on the serial executor, and each asynchronous callback posts back
 * onto it and checks a generation id, so results from a replaced, cancelled or closed request are
 * dropped. OCR can run up to three passes, widening the region when nothing is found or when text
 * touches a capture edge. The active fields hold the state of the single live request, and finish
 * clears them, closes any held frame and hides the selection before publishing.
 */
package com.zenvabex.accessibility.screenread

import com.zenvabex.accessibility.readaloud.ReadableText
import com.zenvabex.accessibility.readaloud.ReadableTextSanitizer
import com.zenvabex.accessibility.readaloud.ScreenPoint
import com.zenvabex.accessibility.readaloud.TouchReadResolverPort
import com.zenvabex.accessibility.readaloud.TouchReadResult
import com.zenvabex.accessibility.readaloud.TouchReadSerialExecutor

internal class HybridTouchReadResolver(
    private val nodeResolver: TouchReadResolverPort,
    private val regionSelection: ScreenRegionSelectionPort,
    private val capture: ScreenRegionCapturePort,
    private val ocr: ScreenReadOcrPort,
    private val safeArea: () -> DisplaySafeArea,
    private val sanitizer: ReadableTextSanitizer = ReadableTextSanitizer(),
    private val executor: TouchReadSerialExecutor = TouchReadSerialExecutor(),
) : TouchReadResolverPort, AutoCloseable {
    /**
     * Request id counter; resolve bumps it twice (once in resetActive, once directly), and
     * closures compare their captured id against it.
     */
    private var generation = 0L
    private var closed = false
    /**
     * A non-null callback marks a live request; isActive requires it, so clearing it drops every
     * pending stage of that request.
     */
    private var activeCallback: ((TouchReadResult) -> Unit)? = null
    private var activeTouchPoint: ScreenPoint? = null
    private var activeRegion: PhysicalScreenRect? = null
    private var activePass: OcrPass? = null
    /**
     * Frame owned by the live request; closeFrame releases it before each retry and on finish or
     * reset.
     */
    private var activeFrame: ScreenOcrFrame? = null

    override fun resolve(
        point: ScreenPoint,
        onResolved: (TouchReadResult) -> Unit,
    ) {
        executor.execute {
            if (closed) {
                safelyPublish(onResolved, TouchReadResult.Unsupported)
                return@execute
            }
            // A request still in flight is dropped without publishing anything to its callback,
            // and its capture is cancelled.
            resetActive()
            generation += 1
            val id = generation
            activeCallback = onResolved
            activeTouchPoint = point
            // The node result may arrive on another thread, so handling is posted back onto the
            // executor.
            nodeResolver.resolve(point) { result ->
                executor.execute { onNodeResult(id, point, result) }
            }
        }
    }

    /**
     * Publishes Unsupported to the in-flight callback, if any; a null callback makes safelyPublish
     * do nothing.
     */
    override fun cancel() {
        executor.execute {
            if (closed) return@execute
            val callback = activeCallback
            resetActive()
            safelyPublish(callback, TouchReadResult.Unsupported)
        }
    }

    private fun onNodeResult(
        id: Long,
        point: ScreenPoint,
        result: TouchReadResult,
    ) {
        if (!isActive(id)) return
        // Success and Sensitive end the request; NoText and Unsupported fall back to region
        // selection and OCR.
        when (result) {
            is TouchReadResult.Success,
            TouchReadResult.Sensitive,
            -> finish(id, result)
            TouchReadResult.NoText,
            TouchReadResult.Unsupported,
            -> {
                // A failing region policy ends the request as Unsupported instead of showing the
                // selection.
                val initial = try {
                    ScreenRegionPolicy.defaultAt(point, safeArea())
                } catch (_: RuntimeException) {
                    finish(id, TouchReadResult.Unsupported)
                    return
                }
                try {
                    // Confirming starts the first OCR pass and cancelling ends with NoText;
                    // InvisibleTouchRegionSelection confirms inside show, but the post to the
                    // executor still runs captureRegion after this method returns.
                    regionSelection.show(
                        initial = initial,
                        onConfirm = { region ->
                            executor.execute { captureRegion(id, region, OcrPass.First) }
                        },
                        onCancel = {
                            executor.execute { finish(id, TouchReadResult.NoText) }
                        },
                    )
                } catch (_: RuntimeException) {
                    finish(id, TouchReadResult.Unsupported)
                }
            }
        }
    }

    private fun captureRegion(
        id: Long,
        region: PhysicalScreenRect,
        pass: OcrPass,
    ) {
        if (!isActive(id)) return
        // Region and pass are stored before capturing so onCaptured and onRecognized can read
        // them.
        activeRegion = region
        activePass = pass
        try {
            regionSelection.hide()
        } catch (_: RuntimeException) {
            // Hiding is best effort.
        }
        try {
            capture.capture(region) { result ->
                executor.execute { onCaptured(id, result) }
            }
        } catch (_: RuntimeException) {
            finish(id, TouchReadResult.Unsupported)
        }
    }

    private fun onCaptured(
        id: Long,
        result: ScreenCaptureResult,
    ) {
        // Frames for stale requests are closed here because no active state owns them.
        if (!isActive(id)) {
            (result as? ScreenCaptureResult.Success)?.frame?.close()
            return
        }
        val frame = (result as? ScreenCaptureResult.Success)?.frame
        if (frame == null) {
            finish(id, TouchReadResult.Unsupported)
            return
        }
        // Stored before the checks below so that finish releases the frame on every exit path.
        activeFrame = frame
        val region = activeRegion
        val touchPoint = activeTouchPoint
        if (region == null || touchPoint == null) {
            finish(id, TouchReadResult.Unsupported)
            return
        }
        // Maps the touch into frame-local coordinates, e.g. touch (500, 800) in a region with left
        // 400 and top 700 gives (100, 100).
        val localTarget = ScreenPoint(
            x = touchPoint.x - region.left,
            y = touchPoint.y - region.top,
        )
        try {
            ocr.recognize(frame, localTarget) { recognized ->
                executor.execute { onRecognized(id, recognized) }
            }
        } catch (_: RuntimeException) {
            finish(id, TouchReadResult.Unsupported)
        }
    }

    private fun onRecognized(
        id: Long,
        result: ScreenOcrTextResult,
    ) {
        if (!isActive(id)) return

        // NoText retry: the first pass uses expandForNoTextRetry and the expanded pass uses
        // expandForFinalRetry; a missing region or a policy failure falls through to the plain
        // result.
        if (result == ScreenOcrTextResult.NoText && activePass != OcrPass.Final) {
            val expanded =
                try {
                    activeRegion?.let { region ->
                        when (activePass) {
                            OcrPass.First -> ScreenRegionPolicy.expandForNoTextRetry(region, safeArea())
                            OcrPass.Expanded -> ScreenRegionPolicy.expandForFinalRetry(region, safeArea())
                            OcrPass.Final, null -> null
                        }
                    }
                } catch (_: RuntimeException) {
                    null
                }
            if (expanded != null) {
                closeFrame()
                // next(activePass) is evaluated before captureRegion overwrites activePass, so
                // First moves to Expanded and Expanded moves to Final.
                captureRegion(id, expanded, next(activePass))
                return
            }
        }

        // Text touching a capture edge leads to a retry; the first pass widens toward that edge,
        // and the expanded pass makes the final retry.
        if (result is ScreenOcrTextResult.Text &&
            result.edge != CaptureEdge.None &&
            activePass != OcrPass.Final
        ) {
            val expanded =
                try {
                    val region = activeRegion
                    if (region == null) null
                    else when (activePass) {
                        OcrPass.First -> ScreenRegionPolicy.expandForClippedBubble(region, result.edge, safeArea())
                        OcrPass.Expanded -> ScreenRegionPolicy.expandForFinalRetry(region, safeArea())
                        OcrPass.Final, null -> null
                    }
                } catch (_: RuntimeException) {
                    null
                }
            if (expanded != null) {
                closeFrame()
                captureRegion(id, expanded, next(activePass))
                return
            }
        }

        // Text that the sanitizer turns into null counts as NoText, and an OCR failure becomes
        // Unsupported.
        val resolved =
            when (result) {
                is ScreenOcrTextResult.Text ->
                    sanitizer.sanitize(result.value)?.let {
                        TouchReadResult.Success(ReadableText(it))
                    } ?: TouchReadResult.NoText
                ScreenOcrTextResult.NoText -> TouchReadResult.NoText
                ScreenOcrTextResult.Failed -> TouchReadResult.Unsupported
            }
        finish(id, resolved)
    }

    private fun finish(
        id: Long,
        result: TouchReadResult,
    ) {
        // Active state is cleared before publishing, so a second finish for the same id returns
        // here without another publish.
        if (!isActive(id)) return
        val callback = activeCallback
        activeCallback = null
        activeTouchPoint = null
        activeRegion = null
        activePass = null
        closeFrame()
        try {
            regionSelection.hide()
        } catch (_: RuntimeException) {
            // The result is still delivered.
        }
        safelyPublish(callback, result)
    }

    private fun isActive(id: Long): Boolean =
        !closed && id == generation && activeCallback != null

    private fun resetActive() {
        // capture.cancel is only called if a request or frame was live.
        val hadActiveSession = activeCallback != null || activeFrame != null
        generation += 1
        activeCallback = null
        activeTouchPoint = null
        activeRegion = null
        activePass = null
        try {
            regionSelection.hide()
        } catch (_: RuntimeException) {
            // Cleanup continues.
        }
        if (hadActiveSession) {
            try {
                capture.cancel()
            } catch (_: RuntimeException) {
                // Best-effort cleanup.
            }
        }
        closeFrame()
    }

    private fun closeFrame() {
        val frame = activeFrame
        activeFrame = null
        if (frame != null) {
            try {
                frame.close()
            } catch (_: RuntimeException) {
                // Best-effort cleanup.
            }
        }
    }

    /**
     * resetActive runs first, so a pending callback gets no result; afterwards resolve answers
     * Unsupported at once and cancel does nothing.
     */
    override fun close() {
        executor.execute {
            if (closed) return@execute
            resetActive()
            closed = true
            try {
                capture.close()
            } catch (_: RuntimeException) {
                // Continue shutting down OCR too.
            }
            try {
                ocr.close()
            } catch (_: RuntimeException) {
                // Best-effort shutdown.
            }
        }
    }

    /**
     * Swallows RuntimeException from the listener so that executor work continues.
     */
    private fun safelyPublish(
        callback: ((TouchReadResult) -> Unit)?,
        result: TouchReadResult,
    ) {
        try {
            callback?.invoke(result)
        } catch (_: RuntimeException) {
            // Listener failures are ignored.
        }
    }

    /**
     * Every pass after First maps to Final, which caps a request at three OCR passes.
     */
    private fun next(pass: OcrPass?): OcrPass =
        when (pass) {
            OcrPass.First -> OcrPass.Expanded
            OcrPass.Expanded,
            OcrPass.Final,
            null
            -> OcrPass.Final
        }

    private enum class OcrPass {
        First,
        Expanded,
        Final,
    }
}
