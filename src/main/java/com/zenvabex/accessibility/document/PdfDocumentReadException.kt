/*
 * Pairs a DocumentReadError category with a user-facing message for a failed PDF read.
 */
package com.zenvabex.accessibility.document

internal class PdfDocumentReadException(
    val error: DocumentReadError,
    message: String,
) : Exception(message)
