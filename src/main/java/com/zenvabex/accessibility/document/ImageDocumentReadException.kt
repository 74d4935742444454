/*
 * Wraps a DocumentReadError value in an exception, with no message or cause set.
 */
package com.zenvabex.accessibility.document

class ImageDocumentReadException(
    val error: DocumentReadError,
) : Exception()
