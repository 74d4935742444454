/*
 * Pairs a recognized block with the kind that classification assigned to it.
 */
package com.zenvabex.accessibility.document

data class ClassifiedDocumentBlock(
    val source: RecognizedBlock,
    val kind: DocumentBlockKind,
)
