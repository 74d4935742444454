/*
 * Records a reading position as a page index and a sentence index.
 */
package com.zenvabex.accessibility.document

data class DocumentProgress(val pageIndex: Int, val sentenceIndex: Int) {
    /**
     * A negative value makes construction throw IllegalArgumentException.
     */
    init {
        require(pageIndex >= 0) { "pageIndex cannot be negative" }
        require(sentenceIndex >= 0) { "sentenceIndex cannot be negative" }
    }
}
