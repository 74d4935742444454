/*
 * Gives a pipeline PDF page as either a text string or an image held in a closable
 * PipelinePageFrame.
 */
package com.zenvabex.accessibility.document

internal sealed interface PipelinePdfPage {
    data class Text(val text: String) : PipelinePdfPage
    data class Image(val frame: PipelinePageFrame) : PipelinePdfPage
}
