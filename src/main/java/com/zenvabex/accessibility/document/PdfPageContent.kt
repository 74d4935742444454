/*
 * Gives a PDF page's content as either a text string or a DocumentPageFrame bitmap.
 */
package com.zenvabex.accessibility.document

internal sealed interface PdfPageContent {
    data class Text(val text: String) : PdfPageContent
    data class BitmapPage(val frame: DocumentPageFrame) : PdfPageContent
}
