/*
 * Turns a MagnificationUiState and a panel mode into the flags and text the floating panel draws.
 * from() is the only builder, and each field is derived from the state plus the mode.
 */
package com.zenvabex.accessibility.accessibility

import kotlin.math.abs

data class FloatingMagnifierPresentation(
    val mode: FloatingPanelMode,
    val magnified: Boolean,
    val processing: Boolean,
    val actualScale: Float,
    val scaleText: String,
    val selectedScale: Float?,
    val undoEnabled: Boolean,
    val undoVisible: Boolean,
    val resetVisible: Boolean,
    val exitVisible: Boolean,
) {
    companion object {
        private val QUICK_SCALES = listOf(2f, 3f, 4f)
        private const val SCALE_SELECTION_TOLERANCE = 0.0001f

        /**
         * selectedScale is the quick scale within 0.0001 of the current scale, and only while
         * magnified: a scale of 3.00002 gives 3f, while 2.5 or an unmagnified state gives null.
         * undoVisible holds in Expanded mode, or while magnified with a previous state;
         * exitVisible only in Expanded or CameraCompact.
         */
        fun from(
            state: MagnificationUiState,
            mode: FloatingPanelMode = FloatingPanelMode.Collapsed,
        ): FloatingMagnifierPresentation = FloatingMagnifierPresentation(
            mode = mode,
            magnified = state.magnified,
            processing = state.processing,
            actualScale = state.scale,
            scaleText = state.scale.formatScale(),
            selectedScale = QUICK_SCALES.firstOrNull { state.magnified && abs(state.scale - it) < SCALE_SELECTION_TOLERANCE },
            undoEnabled = state.previousAvailable && !state.processing,
            undoVisible = mode == FloatingPanelMode.Expanded || (state.magnified && state.previousAvailable),
            resetVisible = state.magnified || mode == FloatingPanelMode.CameraCompact,
            exitVisible = mode == FloatingPanelMode.Expanded || mode == FloatingPanelMode.CameraCompact,
        )

        // Drops trailing zeros and a dangling decimal point, e.g. 2.0 -> "2", 2.50 -> "2.5".
        private fun Float.formatScale(): String {
            // A NaN or infinite scale is shown as "1" rather than as its raw text.
            if (!isFinite()) return "1"
            return toString().trimEnd('0').trimEnd('.')
        }
    }
}
