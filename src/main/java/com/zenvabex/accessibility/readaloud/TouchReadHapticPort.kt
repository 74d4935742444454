/*
 * Four feedback calls, each reporting a TouchReadOperationResult through its own onComplete
 * callback.
 */
package com.zenvabex.accessibility.readaloud

interface TouchReadHapticPort {
    fun selectionStarted(onComplete: (TouchReadOperationResult) -> Unit)

    fun selectionSucceeded(onComplete: (TouchReadOperationResult) -> Unit)

    fun failed(onComplete: (TouchReadOperationResult) -> Unit)

    fun stopped(onComplete: (TouchReadOperationResult) -> Unit)
}
