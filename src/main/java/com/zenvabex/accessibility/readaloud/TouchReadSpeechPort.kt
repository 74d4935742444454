/*
 * Asynchronous speech contract for touch-read: each operation reports its outcome through a
 * callback, and speak also signals when its utterance finishes or fails.
 */
package com.zenvabex.accessibility.readaloud

internal interface TouchReadSpeechPort {
    fun prompt(onComplete: (TouchReadOperationResult) -> Unit)

    fun speak(
        text: ReadableText,
        onStarted: (TouchReadOperationResult) -> Unit,
        onFinished: () -> Unit,
        onError: () -> Unit,
    )

    fun stop(onComplete: (TouchReadOperationResult) -> Unit)

    fun close(onComplete: (TouchReadOperationResult) -> Unit)
}
