/*
 * Invisible view that turns a finger lift into at most one delivered screen point. Each ACTION_UP
 * reads raw screen coordinates and checks them against the safe region. The first accepted point
 * latches the view and goes to onTap. Every event, delivered or not, gets the visual policy's
 * consumeFirstTouch flag as its return value.
 */
package com.zenvabex.accessibility.accessibility

import android.content.Context
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import com.zenvabex.accessibility.readaloud.ScreenPoint

internal class TouchReadSelectionOverlayView(
    context: Context,
    private val safeRegion: TouchReadSelectionSafeRegion,
    private val onTap: (ScreenPoint) -> Unit,
) : View(context) {
    /**
     * Latches after the first delivered point, so later taps never reach onTap.
     */
    private var delivered = false

    init {
        isFocusable = false
        isFocusableInTouchMode = false
        isClickable = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        contentDescription = "읽고 싶은 대화박스를 한 번 눌러주세요"
        setBackgroundColor(Color.TRANSPARENT)
        // Nothing is drawn; the view exists only to receive touches.
        setWillNotDraw(true)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_UP -> {
                if (!delivered) {
                    // Raw coordinates are screen-absolute, not relative to this view.
                    val point = ScreenPoint(event.rawX, event.rawY)
                    // A rejected point leaves the latch open, so a later tap in an allowed spot
                    // can still be delivered.
                    if (safeRegion.accepts(point)) {
                        delivered = true
                        onTap(point)
                    }
                }
                // Runs on every lift, so click handling and its accessibility event happen even
                // for rejected or repeated taps.
                performClick()
            }
        }
        return TouchReadSelectionVisualPolicy.consumeFirstTouch
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }
}
