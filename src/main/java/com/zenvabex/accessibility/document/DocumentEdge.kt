/*
 * Side of the document reported as cut off in a frame.
 */
package com.zenvabex.accessibility.document

enum class DocumentEdge { Left, Top, Right, Bottom }
