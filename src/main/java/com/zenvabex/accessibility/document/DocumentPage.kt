/*
 * Keeps a page's blocks in a FrozenList built from the caller's list and joins their display text.
 */
package com.zenvabex.accessibility.document

data class DocumentPage private constructor(val index: Int, private val blocksSnapshot: FrozenList<DocumentBlock>) {
    constructor(index: Int, blocks: List<DocumentBlock>) : this(index, FrozenList.copyOf(blocks))

    val blocks: List<DocumentBlock> get() = blocksSnapshot.values
    /**
     * Blocks are separated by single newlines, so an empty page yields an empty string.
     */
    val displayText: String get() = blocks.joinToString("\n") { it.displayText }
}
