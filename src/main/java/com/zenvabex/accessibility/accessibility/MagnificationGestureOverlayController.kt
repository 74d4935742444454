package com.zenvabex.accessibility.accessibility

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.zenvabex.accessibility.R

/**
 * Gesture mode: a touch surface over the safe bounds that turns one finger into panning and two
 * fingers into pinch zoom through the coordinator's gesture calls. Its collapse button leaves the
 * mode and shows the panel again; its exit button runs the app's exit.
 */
internal class MagnificationGestureOverlayController(
    private val context: Context,
    private val coordinator: MagnificationCoordinator,
    private val windowManager: WindowManager,
    private val safeBoundsProvider: () -> FloatRect,
    private val onExit: () -> Unit,
) {
    private var surface: GestureSurface? = null

    fun enter() {
        if (surface != null) return
        val bounds = safeBoundsProvider()
        val view = GestureSurface(context)
        try {
            windowManager.addView(view, layoutParams(bounds))
            surface = view
            view.bounds = bounds
        } catch (error: RuntimeException) {
            Log.w(TAG, "Unable to show the gesture overlay", error)
        }
    }

    /**
     * Follows the coordinator's state: once magnification is off and no gesture is running there
     * is nothing to pan, so the mode ends; otherwise the surface is refitted to the safe bounds.
     */
    fun refresh() {
        val view = surface ?: return
        val state = coordinator.state.value
        if (!state.magnified && !state.isPanning) {
            close()
            return
        }
        val bounds = safeBoundsProvider()
        if (bounds == view.bounds) return
        view.bounds = bounds
        try {
            windowManager.updateViewLayout(view, layoutParams(bounds))
        } catch (error: RuntimeException) {
            Log.w(TAG, "Unable to update the gesture overlay", error)
        }
    }

    fun close() {
        val view = surface ?: return
        surface = null
        coordinator.cancelGesture()
        try {
            windowManager.removeView(view)
        } catch (error: RuntimeException) {
            Log.w(TAG, "Unable to remove the gesture overlay", error)
        }
    }

    private fun layoutParams(bounds: FloatRect): WindowManager.LayoutParams =
        createFloatingMagnifierLayoutParams(
            width = bounds.width.toInt().coerceAtLeast(1),
            height = bounds.height.toInt().coerceAtLeast(1),
            position = FloatPoint(bounds.left, bounds.top),
        )

    private inner class GestureSurface(context: Context) : FrameLayout(context) {
        var bounds: FloatRect? = null

        init {
            tag = MAGNIFICATION_GESTURE_OVERLAY_TAG
            background = GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                setStroke(context.dp(4), WANGNUNI_PAN_COLOR)
            }
            val buttons = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
                addView(
                    button(
                        tagValue = MAGNIFICATION_GESTURE_DONE_TAG,
                        textResId = R.string.floating_panel_collapse,
                        descriptionResId = R.string.floating_panel_collapse_description,
                        color = WANGNUNI_ACTION_COLOR,
                        action = ::close,
                    ),
                )
                addView(
                    button(
                        tagValue = FLOATING_EXIT_TAG,
                        textResId = R.string.floating_exit,
                        descriptionResId = R.string.wangnuni_exit_content_description,
                        color = WANGNUNI_EXIT_COLOR,
                        action = {
                            close()
                            onExit()
                        },
                    ),
                )
            }
            addView(
                buttons,
                LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                    gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                    bottomMargin = context.dp(24)
                },
            )
        }

        // Touches the buttons do not take arrive here. Points are sent in screen pixels: the
        // offset between raw and local coordinates is the same for every pointer of one event.
        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(event: MotionEvent): Boolean {
            val offsetX = event.rawX - event.x
            val offsetY = event.rawY - event.y
            fun point(index: Int) = FloatPoint(event.getX(index) + offsetX, event.getY(index) + offsetY)
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    val area = bounds ?: safeBoundsProvider()
                    val displayCenter = FloatPoint(
                        (area.left + area.right) / 2f,
                        (area.top + area.bottom) / 2f,
                    )
                    coordinator.beginGesture(event.getPointerId(0), point(0), displayCenter)
                }
                MotionEvent.ACTION_POINTER_DOWN ->
                    coordinator.addGesturePointer(event.getPointerId(event.actionIndex), point(event.actionIndex))
                MotionEvent.ACTION_MOVE ->
                    coordinator.updateGesture(
                        (0 until event.pointerCount).associate { index -> event.getPointerId(index) to point(index) },
                    )
                MotionEvent.ACTION_POINTER_UP -> coordinator.removeGesturePointer(event.getPointerId(event.actionIndex))
                MotionEvent.ACTION_UP -> coordinator.finishGesture(event.getPointerId(event.actionIndex))
                MotionEvent.ACTION_CANCEL -> coordinator.cancelGesture()
                else -> return false
            }
            return true
        }

        private fun button(
            tagValue: String,
            textResId: Int,
            descriptionResId: Int,
            color: Int,
            action: () -> Unit,
        ) = Button(context).apply {
            tag = tagValue
            setText(textResId)
            contentDescription = context.getString(descriptionResId)
            // The same 96 dp floor and 20 sp text as the panel's buttons.
            minWidth = context.dp(FLOATING_PRIMARY_CONTROL_SIZE_DP)
            minHeight = context.dp(FLOATING_PRIMARY_CONTROL_SIZE_DP)
            textSize = 20f
            setTextColor(WANGNUNI_TEXT_COLOR)
            background = GradientDrawable().apply {
                cornerRadius = context.dp(18).toFloat()
                setColor(color)
                setStroke(context.dp(1), WANGNUNI_BORDER_COLOR)
            }
            setOnClickListener { action() }
        }
    }

    private companion object {
        const val TAG = "BigEyeGestureOverlay"
    }
}

internal const val MAGNIFICATION_GESTURE_OVERLAY_TAG = "magnification_gesture_overlay"
internal const val MAGNIFICATION_GESTURE_DONE_TAG = "magnification_gesture_done"
