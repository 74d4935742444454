/*
 * Categories that a recognized block can be classified into.
 */
package com.zenvabex.accessibility.document

enum class DocumentBlockKind {
    Title,
    Paragraph,
    ListItem,
    TableCell,
    HeaderFooter,
    Decoration,
}
