package com.zenvabex.accessibility.accessibility

import android.graphics.PixelFormat
import android.view.Gravity
import android.view.WindowManager

internal fun createFloatingMagnifierLayoutParams(
    width: Int,
    height: Int,
    position: FloatPoint
): WindowManager.LayoutParams {
    // The accessibility overlay never takes focus. Touches outside its bounds go to the windows
    // behind it.
    return WindowManager.LayoutParams(
        width,
        height,
        WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
        PixelFormat.TRANSLUCENT
    ).apply {
        // With top-start gravity, x and y are offsets from the top-left corner. toInt truncates
        // fractions toward zero.
        gravity = Gravity.TOP or Gravity.START
        x = position.x.toInt()
        y = position.y.toInt()
    }
}
