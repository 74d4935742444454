/*
 * Text block ready for output, keyed by id, with separate strings for display and for speech.
 */
package com.zenvabex.accessibility.document

data class DocumentBlock(
    val id: String,
    val displayText: String,
    val speechText: String,
)
