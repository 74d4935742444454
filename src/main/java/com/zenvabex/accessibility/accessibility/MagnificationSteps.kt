/*
 * Picks the next zoom level from a fixed ladder of scales, relative to the current actual scale.
 */
package com.zenvabex.accessibility.accessibility

object MagnificationSteps {
    val values: List<Float> = listOf(1.0f, 2.0f, 3.0f, 4.0f, 5.0f)

    /**
     * Takes the smallest step above the current scale, so 2.5 gives 3.0 and 5.0 gives AtMaximum;
     * NaN, infinity or anything below 1.0 is invalid.
     */
    fun zoomIn(actualScale: Float): MagnificationStepResult = when {
        !actualScale.isFinite() || actualScale < values.first() -> MagnificationStepResult.InvalidActualScale
        else -> values.firstOrNull { it > actualScale }?.let(MagnificationStepResult::Target)
            ?: MagnificationStepResult.AtMaximum
    }

    /**
     * Takes the largest step below the current scale, so 2.5 gives 2.0 and 1.0 gives AtMinimum.
     */
    fun zoomOut(actualScale: Float): MagnificationStepResult = when {
        !actualScale.isFinite() || actualScale < values.first() -> MagnificationStepResult.InvalidActualScale
        else -> values.lastOrNull { it < actualScale }?.let(MagnificationStepResult::Target)
            ?: MagnificationStepResult.AtMinimum
    }
}
