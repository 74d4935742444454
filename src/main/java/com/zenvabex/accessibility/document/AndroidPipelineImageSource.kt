/*
 * Opens a URI as an image DocumentInput and wraps the frame for the pipeline. Failures pass
 * through unchanged.
 */
package com.zenvabex.accessibility.document

internal class AndroidPipelineImageSource(
    private val source: ImageDocumentSource,
) : PipelineImageSource {
    override fun open(uri: String): Result<PipelinePageFrame> =
        source.open(DocumentInput.Image(uri)).map(::AndroidPipelinePageFrame)
}
