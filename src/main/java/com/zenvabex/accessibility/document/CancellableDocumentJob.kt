/*
 * Cancel handle returned by the OCR deadline scheduler and by the adaptive OCR calls.
 */
package com.zenvabex.accessibility.document

fun interface CancellableDocumentJob {
    fun cancel()
}
