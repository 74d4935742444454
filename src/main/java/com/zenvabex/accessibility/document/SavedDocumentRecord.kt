/*
 * Records a saved document's id, title, optional source URI and save time in milliseconds.
 */
package com.zenvabex.accessibility.document

data class SavedDocumentRecord(
    val id: String,
    val title: String,
    val sourceUri: String?,
    val savedAtMillis: Long
)
