/*
 * One document sentence: shown text, spoken text, id and page index.
 */
package com.zenvabex.accessibility.document

data class DocumentSentence(
    val id: String,
    val displayText: String,
    val speechText: String,
    val pageIndex: Int
)
