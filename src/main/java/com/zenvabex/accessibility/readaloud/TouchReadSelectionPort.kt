/*
 * Contract for showing and hiding a selection that reports screen points through onPoint and each
 * operation's outcome through onComplete.
 */
package com.zenvabex.accessibility.readaloud

internal interface TouchReadSelectionPort {
    fun show(
        onPoint: (ScreenPoint) -> Unit,
        onComplete: (TouchReadOperationResult) -> Unit,
    )

    fun hide(onComplete: (TouchReadOperationResult) -> Unit)
}
