package com.zenvabex.accessibility.accessibility

import android.content.Context
import android.graphics.Color

/**
 * Values ending in _DP are density-independent; convert them with Context.dp before passing them
 * to APIs that take pixels.
 */
internal const val FLOATING_MAGNIFIER_SIZE_DP = 81
internal const val FLOATING_CONTENT_TAG = "floating_content"
internal const val FLOATING_COLLAPSED_BUTTON_TAG = "floating_collapsed_button"
internal const val FLOATING_COLLAPSED_IMAGE_WIDTH_DP = 144
internal const val FLOATING_PRIMARY_CONTROLS_TAG = "floating_primary_controls"
internal const val FLOATING_RECOVERY_ROW_TAG = "floating_recovery_row"
internal const val FLOATING_SCALE_ROW_TAG = "floating_scale_row"
internal const val FLOATING_DRAG_HANDLE_MIN_HEIGHT_DP = 56
internal const val FLOATING_PANEL_DRAG_HANDLE_TAG = "floating_panel_drag_handle"
internal const val FLOATING_PAN_HANDLE_TAG = "floating_pan_handle"
internal const val FLOATING_PRIMARY_CONTROL_SIZE_DP = 96
internal const val FLOATING_QUICK_SCALE_SIZE_DP = 72
internal const val FLOATING_TOUCH_READ_ICON_SIZE_DP = 32
internal const val FLOATING_TOGGLE_TAG = "floating_toggle"
internal const val FLOATING_TOUCH_READ_TAG = "floating_touch_read"
internal const val FLOATING_SCROLL_TAG = "floating_scroll"
internal const val FLOATING_UNDO_TAG = "floating_undo"
internal const val FLOATING_RESET_TAG = "floating_reset"
internal const val FLOATING_HOME_TAG = "floating_home"
internal const val FLOATING_EXIT_TAG = "floating_exit"
/**
 * One tag for each quick scale (2, 3, 4) in FloatingMagnifierPresentation.
 */
internal const val FLOATING_SCALE_2_TAG = "floating_scale_2"
internal const val FLOATING_SCALE_3_TAG = "floating_scale_3"
internal const val FLOATING_SCALE_4_TAG = "floating_scale_4"
internal const val FLOATING_CURRENT_SCALE_TAG = "floating_current_scale"
internal const val FLOATING_ZOOM_OUT_TAG = "floating_zoom_out"
internal const val FLOATING_ZOOM_IN_TAG = "floating_zoom_in"
internal const val FLOATING_PAN_UP_TAG = "floating_pan_up"
internal const val FLOATING_PAN_LEFT_TAG = "floating_pan_left"
internal const val FLOATING_PAN_RIGHT_TAG = "floating_pan_right"
internal const val FLOATING_PAN_DOWN_TAG = "floating_pan_down"

/**
 * Color.rgb sets alpha to 255, so every panel color is fully opaque.
 */
internal val WANGNUNI_PANEL_COLOR = Color.rgb(15, 23, 42)
internal val WANGNUNI_PANEL_END_COLOR = Color.rgb(30, 41, 59)
internal val WANGNUNI_HANDLE_COLOR = Color.rgb(51, 65, 85)
internal val WANGNUNI_ACTION_COLOR = Color.rgb(30, 64, 175)
internal val WANGNUNI_READ_COLOR = Color.rgb(161, 98, 7)
internal val WANGNUNI_ZOOM_COLOR = Color.rgb(14, 116, 144)
internal val WANGNUNI_PAN_COLOR = Color.rgb(4, 120, 87)
internal val WANGNUNI_EXIT_COLOR = Color.rgb(159, 18, 57)
internal val WANGNUNI_BORDER_COLOR = Color.rgb(148, 163, 184)
internal val WANGNUNI_TEXT_COLOR = Color.rgb(248, 250, 252)
internal val WANGNUNI_ACCENT_TEXT_COLOR = Color.rgb(103, 232, 249)

/**
 * This truncates toward zero, e.g. 81 dp at density 2.625 is 212.625, which becomes 212 px.
 */
internal fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
