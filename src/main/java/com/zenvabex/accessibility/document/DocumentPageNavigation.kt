/*
 * Maps between sentence positions and page indices, and finds the nearest page in either direction
 * that has at least one sentence. A page index is a page's own index value, while a position is an
 * offset into document.pages; pagePosition converts the first into the second.
 */
package com.zenvabex.accessibility.document

object DocumentPageNavigation {
    /**
     * Returns null when no sentence belongs to the page.
     */
    fun firstSentenceOnPage(sentences: List<DocumentSentence>, pageIndex: Int): Int? =
        sentences.indexOfFirst { it.pageIndex == pageIndex }.takeIf { it >= 0 }

    fun lastSentenceOnPage(sentences: List<DocumentSentence>, pageIndex: Int): Int? =
        sentences.indexOfLast { it.pageIndex == pageIndex }.takeIf { it >= 0 }

    fun pageForSentence(sentences: List<DocumentSentence>, sentenceIndex: Int, fallback: Int): Int =
        sentences.getOrNull(sentenceIndex)?.pageIndex ?: fallback

    /**
     * An unknown page index falls back to position 0, so stepping from it starts next to the first
     * page.
     */
    fun pagePosition(document: ReadableDocument, pageIndex: Int): Int =
        document.pages.indexOfFirst { it.index == pageIndex }.takeIf { it >= 0 } ?: 0

    fun nextReadablePageIndex(document: ReadableDocument, currentPageIndex: Int): Int? =
        readablePageIndex(document, currentPageIndex, 1)

    fun previousReadablePageIndex(document: ReadableDocument, currentPageIndex: Int): Int? =
        readablePageIndex(document, currentPageIndex, -1)

    /**
     * Walks one position at a time. For example, with page indices [0, 1, 2], a current index of 0
     * and a step of 1, it checks page 1, then page 2, and returns null once it passes the end.
     */
    private fun readablePageIndex(document: ReadableDocument, currentPageIndex: Int, step: Int): Int? {
        var position = pagePosition(document, currentPageIndex) + step
        while (position in document.pages.indices) {
            val pageIndex = document.pages[position].index
            // Scans every sentence for each page it visits.
            if (document.sentences.any { it.pageIndex == pageIndex }) return pageIndex
            position += step
        }
        return null
    }
}
