/*
 * Gives image and PDF inputs a reduced-budget copy; camera input is returned unchanged.
 */
package com.zenvabex.accessibility.document

fun DocumentInput.withReducedBudget(): DocumentInput = when (this) {
    is DocumentInput.Image -> copy(reducedBudget = true)
    is DocumentInput.Pdf -> copy(reducedBudget = true)
    is DocumentInput.Camera -> this
}
