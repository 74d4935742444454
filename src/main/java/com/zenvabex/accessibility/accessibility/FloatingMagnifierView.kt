/*
 * Builds the floating magnifier panel as a vertical LinearLayout holding a collapsed image button
 * and a scrollable column of controls. The callbacks passed to the constructor are wired to click
 * listeners in init, while drag and pan touch listeners are attached later through setters.
 * render() applies a FloatingMagnifierPresentation, which chooses between the collapsed and
 * expanded layouts, and setTouchReadPresentation() applies the touch-read state. Both end in
 * applyInteractionState(), which merges the two into the enabled flags of the buttons. onMeasure
 * caps the panel at availableHeightPx and passes the same cap down to the inner scroll view, so
 * the controls scroll instead of overflowing the screen.
 */
package com.zenvabex.accessibility.accessibility

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.zenvabex.accessibility.R
import com.zenvabex.accessibility.readaloud.MessageSpeechRate

/**
 * Default collapsed height in dp; together with the 144 dp collapsed width below it forms the
 * collapsed area.
 */
internal const val FLOATING_MAGNIFIER_SIZE_DP = 81
/**
 * Each tag constant is set as View.tag on one child view; primaryButton also reads its own tag to
 * pick the button color.
 */
internal const val FLOATING_CONTENT_TAG = "floating_content"
internal const val FLOATING_COLLAPSED_BUTTON_TAG = "floating_collapsed_button"
internal const val FLOATING_COLLAPSED_IMAGE_WIDTH_DP = 144
internal const val FLOATING_PRIMARY_CONTROLS_TAG = "floating_primary_controls"
internal const val FLOATING_RECOVERY_ROW_TAG = "floating_recovery_row"
internal const val FLOATING_SCALE_ROW_TAG = "floating_scale_row"
internal const val FLOATING_DRAG_HANDLE_MIN_HEIGHT_DP = 56
internal const val FLOATING_PANEL_DRAG_HANDLE_TAG = "floating_panel_drag_handle"
internal const val FLOATING_PAN_HANDLE_TAG = "floating_pan_handle"
/**
 * Minimum width and height of each primary button and the pan handle, and the fixed row height of
 * the read button and primary controls.
 */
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
 * Packed ARGB color ints from Color.rgb, each fully opaque.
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
 * Converts dp to pixels and truncates toward zero: at density 2.625, 81 dp is 212.625 and becomes
 * 212 px.
 */
internal fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

/**
 * Every callback defaults to a no-op, except onPrevious, which defaults to onUndo so a caller that
 * gives only onUndo still drives the previous button.
 */
internal class FloatingMagnifierView(
    context: Context,
    private val onTogglePanel: () -> Unit = {},
    onScale: (Float) -> Unit = {},
    onUndo: () -> Unit = {},
    onReset: () -> Unit = {},
    onPan: (PanDirection) -> Unit = {},
    private val onTouchRead: () -> Unit = {},
    private val onMessageRate: (MessageSpeechRate) -> Unit = {},
    private val onExit: () -> Unit = {},
    private val onHome: () -> Unit = {},
    private val onZoomIn: () -> Unit = {},
    private val onZoomOut: () -> Unit = {},
    private val onPrevious: () -> Unit = onUndo,
    private val onGestureMode: () -> Unit = {},
    private val onPanelInteraction: (Int) -> Unit = {},
) : LinearLayout(context) {
    private val compatibilityCallbacks = arrayOf<Function<Unit>>(onTogglePanel, onScale, onReset, onPan)
    private val panelDragHandle: TextView
    private val currentScaleView: TextView
    private val readButton: Button
    private val speedControls: LinearLayout
    private val collapsedButton: ImageView
    private val homeButton: Button
    private val zoomInButton: Button
    private val zoomOutButton: Button
    private val previousButton: Button
    private val exitButton: Button
    private val primaryControls: LinearLayout
    private val panHandle: TextView
    private val contentContainer: LinearLayout
    private val contentScroll: CappedScrollView
    // Int.MAX_VALUE means no height cap until updateAvailableHeight is called.
    private var availableHeightPx = Int.MAX_VALUE
    private var touchReadPresentation = TouchReadButtonPresentation.idle
    private var selectedMessageRate = MessageSpeechRate.Normal
    // Starts from a default MagnificationUiState in Collapsed mode, so the first render shows the
    // collapsed button. This field must be declared above init, because init renders it.
    private var currentMagnificationPresentation = FloatingMagnifierPresentation.from(
        MagnificationUiState()
    )
    // Set in init and replaced by updateCollapsedSize; render reads them whenever the collapsed
    // layout is shown.
    private var collapsedWidthPx = 0
    private var collapsedHeightPx = 0

    init {
        // Focusable so accessibility services can reach it. Its drag behaviour comes from
        // setDragTouchListener, and it is disabled whenever the touch-read policy forbids
        // dragging.
        panelDragHandle = TextView(context).apply {
            tag = FLOATING_PANEL_DRAG_HANDLE_TAG
            text = context.getString(R.string.floating_panel_move_label)
            gravity = Gravity.CENTER
            contentDescription = context.getString(R.string.floating_panel_move_description)
            setTextColor(WANGNUNI_TEXT_COLOR)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            setTypeface(typeface, Typeface.BOLD)
            minimumHeight = context.dp(FLOATING_DRAG_HANDLE_MIN_HEIGHT_DP)
            setPadding(context.dp(8), context.dp(8), context.dp(8), context.dp(8))
            background = roundedBackground(WANGNUNI_HANDLE_COLOR, cornerDp = 14)
            isFocusable = true
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
            maxLines = 1
            isSingleLine = true
            ellipsize = android.text.TextUtils.TruncateAt.END
        }

        // Its text and content description are filled in by render, not here.
        currentScaleView = TextView(context).apply {
            tag = FLOATING_CURRENT_SCALE_TAG
            gravity = Gravity.CENTER
            setTextColor(WANGNUNI_ACCENT_TEXT_COLOR)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
            setTypeface(typeface, Typeface.BOLD)
            includeFontPadding = false
            maxLines = 1
            isSingleLine = true
            ellipsize = android.text.TextUtils.TruncateAt.END
            setPadding(context.dp(8), context.dp(6), context.dp(8), context.dp(6))
        }

        readButton = primaryButton(
            tagValue = FLOATING_TOUCH_READ_TAG,
            textResId = R.string.floating_touch_read,
            descriptionResId = R.string.floating_touch_read_description,
            action = onTouchRead,
        )
        // Hidden until the touch-read tone is Stop. Each child button carries its
        // MessageSpeechRate as its tag, which renderMessageRates reads back.
        speedControls = LinearLayout(context).apply {
            orientation = VERTICAL
            visibility = GONE
            listOf(
                MessageSpeechRate.Slow to "느리게",
                MessageSpeechRate.Normal to "기본",
                MessageSpeechRate.Fast to "빠르게",
            ).forEach { (rate, label) ->
                addView(
                    Button(context).apply {
                        // renderMessageRates casts this tag back to MessageSpeechRate, so it must
                        // stay the rate itself.
                        tag = rate
                        text = label
                        contentDescription = "메시지 읽기 속도 $label"
                        minimumHeight = context.dp(64)
                        textSize = 18f
                        setTextColor(WANGNUNI_TEXT_COLOR)
                        isAllCaps = false
                        background = roundedBackground(WANGNUNI_ACTION_COLOR)
                        // Updates the selection and redraws the check mark before notifying, so
                        // the caller's callback sees the button already marked.
                        setOnClickListener {
                            selectedMessageRate = rate
                            renderMessageRates()
                            onMessageRate(rate)
                        }
                    },
                    LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        context.dp(64),
                    ).apply {
                        setMargins(context.dp(6), context.dp(3), context.dp(6), context.dp(3))
                    },
                )
            }
        }
        // Clicking toggles the panel. setDragTouchListener also gives it the guarded drag
        // listener, so it can be dragged as well as tapped.
        collapsedButton = ImageView(context).apply {
            tag = FLOATING_COLLAPSED_BUTTON_TAG
            setImageResource(R.drawable.wangnuni_open_button)
            scaleType = ImageView.ScaleType.FIT_CENTER
            adjustViewBounds = true
            contentDescription = "왕눈이 조작판 열기"
            background = null
            isClickable = true
            isFocusable = true
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
            setOnClickListener { onTogglePanel() }
        }
        homeButton = primaryButton(
            tagValue = FLOATING_HOME_TAG,
            textResId = R.string.floating_home,
            descriptionResId = R.string.floating_home_description,
            action = onHome,
        )
        zoomInButton = primaryButton(
            tagValue = FLOATING_ZOOM_IN_TAG,
            textResId = R.string.floating_zoom_in,
            descriptionResId = R.string.floating_zoom_in_description,
            action = onZoomIn,
        )
        zoomOutButton = primaryButton(
            tagValue = FLOATING_ZOOM_OUT_TAG,
            textResId = R.string.floating_zoom_out,
            descriptionResId = R.string.floating_zoom_out_description,
            action = onZoomOut,
        )
        previousButton = primaryButton(
            tagValue = "floating_previous",
            textResId = R.string.floating_previous,
            descriptionResId = R.string.floating_previous_description,
            action = onPrevious,
        )
        exitButton = primaryButton(
            tagValue = FLOATING_EXIT_TAG,
            textResId = R.string.floating_exit,
            descriptionResId = R.string.wangnuni_exit_content_description,
            action = onExit,
        )
        // Stacks the primary buttons top to bottom in list order: home, zoom in, zoom out,
        // previous, exit.
        primaryControls = LinearLayout(context).apply {
            tag = FLOATING_PRIMARY_CONTROLS_TAG
            orientation = VERTICAL
            gravity = Gravity.CENTER
            listOf(
                homeButton,
                zoomInButton,
                zoomOutButton,
                previousButton,
                exitButton,
            ).forEach { button ->
                addView(
                    button,
                    LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        context.dp(FLOATING_PRIMARY_CONTROL_SIZE_DP),
                    ).apply {
                        setMargins(context.dp(6), context.dp(4), context.dp(6), context.dp(4))
                    },
                )
            }
        }

        // A click enters gesture mode, and setPanTouchListener forwards its raw touches.
        // applyInteractionState hides it whenever the screen is not magnified.
        panHandle = TextView(context).apply {
            tag = FLOATING_PAN_HANDLE_TAG
            text = context.getString(R.string.floating_pan_handle)
            contentDescription = context.getString(R.string.floating_pan_handle_description)
            gravity = Gravity.CENTER
            setTextColor(WANGNUNI_TEXT_COLOR)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            setTypeface(typeface, Typeface.BOLD)
            minimumWidth = context.dp(FLOATING_PRIMARY_CONTROL_SIZE_DP)
            minimumHeight = context.dp(FLOATING_PRIMARY_CONTROL_SIZE_DP)
            setPadding(context.dp(12), context.dp(12), context.dp(12), context.dp(12))
            background = roundedBackground(WANGNUNI_PAN_COLOR)
            isFocusable = true
            isClickable = true
            maxLines = 1
            isSingleLine = true
            ellipsize = android.text.TextUtils.TruncateAt.END
            setOnClickListener { onGestureMode() }
        }

        // Column order from the top: drag handle, current scale, read button, speed controls, pan
        // handle, primary controls.
        contentContainer = LinearLayout(context).apply {
            tag = FLOATING_CONTENT_TAG
            orientation = VERTICAL
            gravity = Gravity.CENTER
            minimumWidth = context.dp(FLOATING_CONTROL_WIDTH_DP)
            addView(
                panelDragHandle,
                LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT,
                ),
            )
            addView(
                currentScaleView,
                LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT,
                ),
            )
            addView(
                readButton,
                LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, context.dp(FLOATING_PRIMARY_CONTROL_SIZE_DP)).apply {
                    setMargins(context.dp(6), context.dp(4), context.dp(6), context.dp(4))
                },
            )
            addView(
                speedControls,
                LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT),
            )
            addView(
                panHandle,
                LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT),
            )
            addView(
                primaryControls,
                LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT),
            )
        }
        // isFillViewport is false, so a short column keeps its own height instead of stretching to
        // fill the scroll view.
        contentScroll = CappedScrollView(context).apply {
            tag = FLOATING_SCROLL_TAG
            isFillViewport = false
            addView(contentContainer)
        }
        // Collapsed button area in a 16:9 ratio.
        collapsedWidthPx = context.dp(FLOATING_COLLAPSED_IMAGE_WIDTH_DP)
        collapsedHeightPx = context.dp(FLOATING_MAGNIFIER_SIZE_DP)
        // The root starts neither focusable nor clickable and is hidden from accessibility; render
        // turns these on only for the collapsed layout.
        orientation = VERTICAL
        gravity = Gravity.CENTER
        minimumWidth = collapsedWidthPx
        isFocusable = false
        isClickable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        elevation = context.dp(8).toFloat()
        setPadding(context.dp(6), context.dp(6), context.dp(6), context.dp(8))
        background = panelBackground()
        // In the collapsed layout the button spans the full width at collapsedHeightPx;
        // updateCollapsedSize later changes that height.
        addView(
            collapsedButton,
            LayoutParams(LayoutParams.MATCH_PARENT, collapsedHeightPx),
        )
        // The scroll area has a fixed control width, and its height is limited by
        // CappedScrollView.
        addView(
            contentScroll,
            LayoutParams(context.dp(FLOATING_CONTROL_WIDTH_DP), LayoutParams.WRAP_CONTENT),
        )
        // Sends the initial idle touch-read state and the default presentation through the same
        // paths later updates use, so the first frame matches any later state.
        setTouchReadPresentation(touchReadPresentation)
        render(currentMagnificationPresentation)
    }

    // Applies floors of 128 dp width and 72 dp height, so a request for 100 dp of width becomes
    // 128 dp. The root's minimum size changes here only while collapsed; otherwise render picks up
    // the new values the next time it shows the collapsed layout.
    fun updateCollapsedSize(widthPx: Int, heightPx: Int) {
        collapsedWidthPx = widthPx.coerceAtLeast(context.dp(128))
        collapsedHeightPx = heightPx.coerceAtLeast(context.dp(72))
        collapsedButton.layoutParams = collapsedButton.layoutParams.apply {
            width = LayoutParams.MATCH_PARENT
            height = collapsedHeightPx
        }
        if (currentMagnificationPresentation.mode == FloatingPanelMode.Collapsed) {
            minimumWidth = collapsedWidthPx
            minimumHeight = collapsedHeightPx
        }
        requestLayout()
    }

    fun updateAvailableHeight(heightPx: Int) {
        // Kept at 1 px or more, so onMeasure never builds a zero or negative measure spec from it.
        availableHeightPx = heightPx.coerceAtLeast(1)
        requestLayout()
    }

    fun setDragTouchListener(listener: OnTouchListener) {
        // The policy is checked on every touch rather than once when the listener is installed, so
        // a later setTouchReadPresentation takes effect without installing the listener again.
        val guarded = OnTouchListener { touchedView, event ->
            if (FloatingTouchReadInteractionPolicy.panelDragEnabled(touchReadPresentation)) {
                listener.onTouch(touchedView, event)
            } else {
                // Dragging is disabled: consume the touch without moving the panel.
                true
            }
        }
        // The drag handle and the collapsed button share one guarded listener, so both move the
        // panel under the same rule.
        panelDragHandle.setOnTouchListener(guarded)
        collapsedButton.setOnTouchListener(guarded)
    }

    // The pan handle's touches drag the magnified screen. The listener's answer is not used, so
    // the handle still takes its own click, which enters gesture mode.
    fun setPanTouchListener(listener: (MotionEvent) -> Boolean) {
        panHandle.setOnTouchListener { _, event ->
            listener(event)
            false
        }
    }

    // Reports every touch action to onPanelInteraction before the children see it, including
    // touches that a child then consumes.
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        onPanelInteraction(event.actionMasked)
        return super.dispatchTouchEvent(event)
    }

    // Stores the presentation first, because applyInteractionState reads it for processing,
    // undoEnabled and magnified.
    fun render(presentation: FloatingMagnifierPresentation) {
        currentMagnificationPresentation = presentation
        val visibility = floatingPanelContentVisibility(presentation.mode)
        // The collapsed layout has no padding, so the image fills the panel; the expanded layout
        // gets the 6/6/6/8 dp padding from init back.
        val outerPadding = if (visibility.collapsedButton) 0 else context.dp(6)
        val bottomPadding = if (visibility.collapsedButton) 0 else context.dp(8)
        setPadding(outerPadding, outerPadding, outerPadding, bottomPadding)
        collapsedButton.visibility = if (visibility.collapsedButton) VISIBLE else GONE
        contentScroll.visibility = if (visibility.expandedControls) VISIBLE else GONE
        // Collapsed, the root is held to the collapsed size; expanded, it takes the control width
        // with no minimum height.
        minimumWidth = if (visibility.collapsedButton) {
            collapsedWidthPx
        } else {
            context.dp(FLOATING_CONTROL_WIDTH_DP)
        }
        minimumHeight = if (visibility.collapsedButton) {
            collapsedHeightPx
        } else {
            0
        }
        // Only when collapsed does the whole root act as a button, with its own description and
        // the same toggle action as the image. When expanded, the listener and description are
        // cleared so accessibility reaches each child on its own.
        isClickable = visibility.collapsedButton
        isFocusable = visibility.collapsedButton
        importantForAccessibility = if (visibility.collapsedButton) {
            IMPORTANT_FOR_ACCESSIBILITY_YES
        } else {
            IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        contentDescription = if (visibility.collapsedButton) {
            "왕눈이 조작판 열기"
        } else {
            null
        }
        setOnClickListener(
            if (visibility.collapsedButton) {
                OnClickListener { onTogglePanel() }
            } else {
                null
            }
        )
        // scaleText is put into a string resource; a state with scale 2.0 supplies "2".
        currentScaleView.text = context.getString(R.string.floating_current_scale, presentation.scaleText)
        currentScaleView.contentDescription = currentScaleView.text
        // Re-runs applyInteractionState, because processing, undoEnabled and magnified may have
        // changed with the new presentation.
        applyInteractionState()
        requestLayout()
    }

    fun setTouchReadPresentation(value: TouchReadButtonPresentation) {
        touchReadPresentation = value
        readButton.text = context.getString(value.labelRes)
        readButton.contentDescription = context.getString(value.descriptionRes)
        // Enabled, description, state announcement, icon and background all come from the same
        // TouchReadButtonPresentation, so the read button always shows a single consistent state.
        readButton.isEnabled = FloatingTouchReadInteractionPolicy.readEnabled(value)
        ViewCompat.setStateDescription(readButton, context.getString(value.announcementRes))
        // The Neutral icon uses the muted border color; every other icon uses the main text color.
        val iconColor = when (value.icon) {
            FloatingTouchReadIcon.Neutral -> WANGNUNI_BORDER_COLOR
            else -> WANGNUNI_TEXT_COLOR
        }
        // The icon sits in the top slot of the relative compound drawables, above the label.
        readButton.setCompoundDrawablesRelative(
            null,
            FloatingTouchReadIconDrawable(
                value.icon,
                iconColor,
                context.dp(FLOATING_TOUCH_READ_ICON_SIZE_DP),
            ),
            null,
            null,
        )
        readButton.compoundDrawablePadding = context.dp(4)
        // The background color follows the tone: Read, Selecting, Stop and Unavailable each map to
        // their own panel color.
        readButton.background = roundedBackground(
            when (value.tone) {
                FloatingTouchReadTone.Read -> WANGNUNI_READ_COLOR
                FloatingTouchReadTone.Selecting -> WANGNUNI_ACTION_COLOR
                FloatingTouchReadTone.Stop -> WANGNUNI_EXIT_COLOR
                FloatingTouchReadTone.Unavailable -> WANGNUNI_HANDLE_COLOR
            },
        )
        // The speed choices appear only while the tone is Stop, and are hidden in every other
        // tone.
        speedControls.visibility = if (value.tone == FloatingTouchReadTone.Stop) VISIBLE else GONE
        renderMessageRates()
        // Touch-read state feeds the magnification, exit and drag rules, so the button states are
        // recomputed here too.
        applyInteractionState()
        requestLayout()
    }

    // Does not call onMessageRate, so the caller can sync the selection from outside without a
    // callback loop.
    fun setMessageSpeechRate(value: MessageSpeechRate) {
        selectedMessageRate = value
        renderMessageRates()
    }

    // Rebuilds each label from its rate instead of from the current text, so the check mark prefix
    // never stacks on repeated calls. For example, selecting Fast marks only the Fast button and
    // gives it the read color.
    private fun renderMessageRates() {
        for (index in 0 until speedControls.childCount) {
            // These casts depend on init having added only Buttons tagged with a MessageSpeechRate
            // to speedControls.
            val button = speedControls.getChildAt(index) as Button
            val rate = button.tag as MessageSpeechRate
            val label = when (rate) {
                MessageSpeechRate.Slow -> "느리게"
                MessageSpeechRate.Normal -> "기본"
                MessageSpeechRate.Fast -> "빠르게"
            }
            val selected = rate == selectedMessageRate
            button.text = if (selected) "✓ $label" else label
            button.background = roundedBackground(
                if (selected) WANGNUNI_READ_COLOR else WANGNUNI_ACTION_COLOR
            )
        }
    }

    // Merges two inputs: a processing presentation or a touch-read policy veto disables home,
    // zoom, previous and pan, while exit and drag follow the touch-read policy alone. For example,
    // with processing true, the home button is disabled even if the policy allows it.
    private fun applyInteractionState() {
        val processing = currentMagnificationPresentation.processing
        val magnificationControlsEnabled =
            !processing &&
                FloatingTouchReadInteractionPolicy.magnificationControlsEnabled(
                    touchReadPresentation,
                )
        homeButton.isEnabled = magnificationControlsEnabled
        zoomInButton.isEnabled = magnificationControlsEnabled
        zoomOutButton.isEnabled = magnificationControlsEnabled
        // Previous also needs undoEnabled, which from() already makes false while processing.
        previousButton.isEnabled = currentMagnificationPresentation.undoEnabled && magnificationControlsEnabled
        exitButton.isEnabled = FloatingTouchReadInteractionPolicy.exitEnabled(
            touchReadPresentation,
        )
        panelDragHandle.isEnabled = FloatingTouchReadInteractionPolicy.panelDragEnabled(
            touchReadPresentation,
        )
        // When the screen is not magnified the handle is GONE, so its disabled description is set
        // on a hidden view.
        panHandle.visibility = if (currentMagnificationPresentation.magnified) VISIBLE else GONE
        panHandle.isEnabled = currentMagnificationPresentation.magnified && magnificationControlsEnabled
        panHandle.contentDescription = context.getString(
            if (currentMagnificationPresentation.magnified) {
                R.string.floating_pan_handle_description
            } else {
                R.string.floating_pan_handle_disabled_description
            },
        )
    }

    // Caps the panel, and the scroll area inside it, at the available height.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val requestedHeight = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            availableHeightPx
        } else {
            minOf(availableHeightPx, MeasureSpec.getSize(heightMeasureSpec))
        }.coerceAtLeast(1)
        // Set before super.onMeasure, so the scroll view is measured with this pass's cap. An
        // EXACTLY spec from the parent also becomes AT_MOST here, so the panel can be shorter than
        // the parent asks.
        contentScroll.maximumHeight = requestedHeight
        super.onMeasure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(requestedHeight, MeasureSpec.AT_MOST),
        )
    }

    // A ScrollView whose height never exceeds maximumHeight, which the outer panel sets during
    // each measure.
    private class CappedScrollView(
        context: Context,
    ) : ScrollView(context) {
        /**
         * No cap until the panel's onMeasure assigns one.
         */
        var maximumHeight = Int.MAX_VALUE

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // Never allow ScrollView to grow to its child's complete height in wrap-content mode.
            val requestedHeight =
                if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                    // With no limit from the parent, the cap becomes the height limit; otherwise
                    // the smaller of the parent's size and the cap is used, and never less than 1
                    // px.
                    maximumHeight
                } else {
                    minOf(MeasureSpec.getSize(heightMeasureSpec), maximumHeight)
                }.coerceAtLeast(1)
            super.onMeasure(
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(requestedHeight, MeasureSpec.AT_MOST),
            )
        }
    }

    // Sets both the View minimum and the TextView minWidth and minHeight, because TextView applies
    // its own minimums in addition to the View minimum. The color is chosen from the tag: exit
    // uses the exit color, both zoom buttons use the zoom color, and every other button uses the
    // action color.
    private fun primaryButton(
        tagValue: String,
        textResId: Int,
        descriptionResId: Int,
        action: () -> Unit,
    ) = Button(context).apply {
        tag = tagValue
        setText(textResId)
        contentDescription = context.getString(descriptionResId)
        minimumWidth = context.dp(FLOATING_PRIMARY_CONTROL_SIZE_DP)
        minimumHeight = context.dp(FLOATING_PRIMARY_CONTROL_SIZE_DP)
        this.minWidth = context.dp(FLOATING_PRIMARY_CONTROL_SIZE_DP)
        this.minHeight = context.dp(FLOATING_PRIMARY_CONTROL_SIZE_DP)
        textSize = 20f
        setTextColor(WANGNUNI_TEXT_COLOR)
        isAllCaps = false
        maxLines = 1
        isSingleLine = true
        ellipsize = android.text.TextUtils.TruncateAt.END
        gravity = Gravity.CENTER
        background = roundedBackground(
            when (tagValue) {
                FLOATING_EXIT_TAG -> WANGNUNI_EXIT_COLOR
                FLOATING_ZOOM_IN_TAG,
                FLOATING_ZOOM_OUT_TAG,
                -> WANGNUNI_ZOOM_COLOR
                else -> WANGNUNI_ACTION_COLOR
            },
        )
        setOnClickListener { action() }
    }

    // Builds a new GradientDrawable on each call, so no two views share one drawable. The default
    // corner is 18 dp, with a 1 dp border.
    private fun roundedBackground(
        color: Int,
        cornerDp: Int = 18,
    ) = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = context.dp(cornerDp).toFloat()
        setColor(color)
        setStroke(context.dp(1), WANGNUNI_BORDER_COLOR)
    }

    // The panel background is a top-left to bottom-right gradient between the two panel colors,
    // with 22 dp corners and the same 1 dp border.
    private fun panelBackground() = GradientDrawable(
        GradientDrawable.Orientation.TL_BR,
        intArrayOf(WANGNUNI_PANEL_COLOR, WANGNUNI_PANEL_END_COLOR),
    ).apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = context.dp(22).toFloat()
        setStroke(context.dp(1), WANGNUNI_BORDER_COLOR)
    }
}
