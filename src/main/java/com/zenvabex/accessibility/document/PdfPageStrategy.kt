/*
 * Lists two ways to handle a PDF page: use its embedded text, or render it for OCR.
 */
package com.zenvabex.accessibility.document

internal enum class PdfPageStrategy {
    EmbeddedText,
    RenderForOcr
}
