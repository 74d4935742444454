/*
 * Describes the sources a document can be read from: an image URI, a PDF URI with a starting page,
 * or a camera capture id.
 */
package com.zenvabex.accessibility.document

sealed interface DocumentInput {
    data class Image(
        val uri: String,
        val reducedBudget: Boolean = false
    ) : DocumentInput
    data class Pdf(
        val uri: String,
        val startPage: Int = 0,
        val reducedBudget: Boolean = false
    ) : DocumentInput
    data class Camera(val captureId: String) : DocumentInput
}
