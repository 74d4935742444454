package com.zenvabex.accessibility.document

/**
 * Unmapped failures are reported as OcrUnavailable.
 */
private fun Throwable.toDocumentReadError(): DocumentReadError = when (this) {
	is ImageDocumentReadException -> error
	is PdfDocumentReadException -> error
	is OutOfMemoryError -> DocumentReadError.OutOfMemory
	else -> DocumentReadError.OcrUnavailable
}

/**
 * runCatching swallows any Throwable from cancel.
 */
private fun CancellableDocumentJob?.cancelSafely() {
	runCatching { this?.cancel() }
}

private fun AutoCloseable.closeSafely() {
	runCatching { close() }
}
