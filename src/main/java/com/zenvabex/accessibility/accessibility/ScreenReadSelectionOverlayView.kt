/*
 * A full-screen overlay where the user drags or resizes a yellow selection rectangle, then taps
 * Read or Cancel on two buttons drawn along the bottom of the safe area. A touch down picks a
 * gesture and records the starting region. Each move recomputes the region from that start and the
 * total offset through ScreenRegionPolicy, then redraws. On touch up, a near-stationary touch is
 * tested against the button rectangles. onDraw lays out those rectangles, so the buttons cannot be
 * hit before the first draw.
 */
package com.zenvabex.accessibility.accessibility

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import com.zenvabex.accessibility.screenread.DisplaySafeArea
import com.zenvabex.accessibility.screenread.PhysicalScreenRect
import com.zenvabex.accessibility.screenread.ResizeHandle
import com.zenvabex.accessibility.screenread.ScreenRegionPolicy
import kotlin.math.abs

class ScreenReadSelectionOverlayView(
    context: Context,
    initial: PhysicalScreenRect,
    private val safe: DisplaySafeArea,
    private val onConfirm: (PhysicalScreenRect) -> Unit,
    private val onCancel: () -> Unit,
) : View(context) {
    private val border = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(255, 210, 32); style = Paint.Style.STROKE; strokeWidth = context.dp(5).toFloat() }
    private val handle = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(255, 210, 32) }
    private val button = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(9, 49, 82) }
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textAlign = Paint.Align.CENTER; textSize = context.dp(24).toFloat(); isFakeBoldText = true }
    private val confirmRect = RectF(); private val cancelRect = RectF()
    /**
     * startRegion is the snapshot taken at touch down; each move is computed from it plus the
     * total offset since down, not from the previous move's result.
     */
    private var region = initial; private var startRegion = initial; private var gesture: Gesture = Gesture.None
    private var downX = 0f; private var downY = 0f
    /**
     * Half-width of the square hit box around each corner; handles are drawn at a third of this
     * radius.
     */
    private val hitRadius = context.dp(36).toFloat()

    init { isClickable = true; importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES; contentDescription = "노란 상자를 움직이거나 크기를 조절한 뒤 읽기를 누르세요" }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(Color.argb(72, 0, 0, 0))
        canvas.drawRect(region.left, region.top, region.right, region.bottom, border)
        corners(region).forEach { (x, y) -> canvas.drawCircle(x, y, hitRadius / 3f, handle) }
        val bottom = safe.bottom
        // The button band is 86dp tall at the bottom of the safe area; coerceAtLeast keeps its top
        // inside the safe area when that area is shorter than 86dp.
        val buttonTop = (bottom - context.dp(86)).coerceAtLeast(safe.top)
        val gap = context.dp(12)
        // Each button gets half the safe width after the gap, e.g. 1000px safe width with a 36px
        // gap gives two 482px buttons.
        val half = (safe.right - safe.left - gap) / 2f
        cancelRect.set(safe.left, buttonTop, safe.left + half, safe.bottom)
        confirmRect.set(cancelRect.right + gap, buttonTop, safe.right, safe.bottom)
        canvas.drawRoundRect(cancelRect, 24f, 24f, button)
        canvas.drawRoundRect(confirmRect, 24f, 24f, button)
        // Centers text vertically: ascent is negative, so subtracting half of ascent plus descent
        // moves the baseline below the band's midpoint.
        val baseline = (safe.bottom - buttonTop) / 2f + buttonTop - (label.ascent() + label.descent()) / 2f
        canvas.drawText("취소", cancelRect.centerX(), baseline, label)
        canvas.drawText("읽기", confirmRect.centerX(), baseline, label)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            // The gesture uses raw screen coordinates, which hitGesture compares directly against
            // the region's edges.
            MotionEvent.ACTION_DOWN -> { downX = event.rawX; downY = event.rawY; startRegion = region; gesture = hitGesture(downX, downY) }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.rawX - downX; val dy = event.rawY - downY
                region = when (val current = gesture) {
                    Gesture.Move -> ScreenRegionPolicy.move(startRegion, dx, dy, safe)
                    is Gesture.Resize -> ScreenRegionPolicy.resize(startRegion, current.handle, dx, dy, safe)
                    Gesture.None -> region
                }
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                // Only a tap (moved less than 8dp) can trigger the buttons.
                if (abs(event.rawX - downX) < context.dp(8) && abs(event.rawY - downY) < context.dp(8)) {
                    // Buttons are tested with view-local coordinates, the same space the canvas
                    // drew them in.
                    when { confirmRect.contains(event.x, event.y) -> onConfirm(region); cancelRect.contains(event.x, event.y) -> onCancel() }
                }
                // performClick runs on every touch up, whether it was a tap or a drag.
                gesture = Gesture.None; performClick()
            }
            MotionEvent.ACTION_CANCEL -> gesture = Gesture.None
        }
        return true
    }

    override fun performClick(): Boolean { super.performClick(); return true }

    // A corner hit resizes, a hit inside the region moves it.
    private fun hitGesture(x: Float, y: Float): Gesture {
        // Corners are checked before the interior, so a touch near a corner resizes. The index
        // pairs each corner with the ResizeHandle entry at the same position, so the enum order
        // must match the corners list order.
        corners(region).forEachIndexed { index, corner -> if (abs(x - corner.first) <= hitRadius && abs(y - corner.second) <= hitRadius) return Gesture.Resize(ResizeHandle.entries[index]) }
        return if (x in region.left..region.right && y in region.top..region.bottom) Gesture.Move else Gesture.None
    }
    /**
     * Order: top-left, top-right, bottom-left, bottom-right.
     */
    private fun corners(rect: PhysicalScreenRect) = listOf(rect.left to rect.top, rect.right to rect.top, rect.left to rect.bottom, rect.right to rect.bottom)
    private sealed interface Gesture { data object None : Gesture; data object Move : Gesture; data class Resize(val handle: ResizeHandle) : Gesture }
}
