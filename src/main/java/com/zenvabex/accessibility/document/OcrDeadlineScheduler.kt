/*
 * Runs a callback after a delay and returns a handle that can cancel it.
 */
package com.zenvabex.accessibility.document

interface OcrDeadlineScheduler {
    fun schedule(delayMillis: Long, callback: () -> Unit): CancellableDocumentJob
}
