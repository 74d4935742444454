/*
 * Outcome of one zoom step: a new target scale, a bound already reached, or a rejected input
 * scale.
 */
package com.zenvabex.accessibility.accessibility

sealed interface MagnificationStepResult {
    data class Target(val scale: Float) : MagnificationStepResult
    data object AtMinimum : MagnificationStepResult
    data object AtMaximum : MagnificationStepResult
    data object InvalidActualScale : MagnificationStepResult
}
