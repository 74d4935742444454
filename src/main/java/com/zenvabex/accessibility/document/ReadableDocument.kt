/*
 * Holds a document's id, title, pages and sentences; both lists are stored as FrozenList
 * snapshots, and the public pages and sentences properties read the snapshot values.
 */
package com.zenvabex.accessibility.document

data class ReadableDocument private constructor(
    val id: String,
    val title: String,
    private val pagesSnapshot: FrozenList<DocumentPage>,
    private val sentencesSnapshot: FrozenList<DocumentSentence>
) {
    /**
     * The primary constructor is private, so callers pass plain lists here and FrozenList.copyOf
     * builds the snapshots.
     */
    constructor(
        id: String,
        title: String,
        pages: List<DocumentPage>,
        sentences: List<DocumentSentence>
    ) : this(id, title, FrozenList.copyOf(pages), FrozenList.copyOf(sentences))

    val pages: List<DocumentPage>
        get() = pagesSnapshot.values

    val sentences: List<DocumentSentence>
        get() = sentencesSnapshot.values

    /**
     * Joins each page's displayText with a blank line, so pages "a" and "b" give "a\n\nb", and no
     * pages give an empty string.
     */
    val displayText: String
        get() = pages.joinToString(separator = "\n\n") { it.displayText }
}
