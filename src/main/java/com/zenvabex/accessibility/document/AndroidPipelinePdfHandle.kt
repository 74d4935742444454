/*
 * Adapts a PdfDocumentHandle to the pipeline by delegating page count and close. Each page is
 * translated: text content becomes a Text page, and a bitmap page becomes an Image whose frame is
 * wrapped for the pipeline.
 */
package com.zenvabex.accessibility.document

internal class AndroidPipelinePdfHandle(
    private val handle: PdfDocumentHandle,
) : PipelinePdfHandle {
    override val pageCount: Int
        get() = handle.pageCount

    /**
     * Failures from the underlying handle stay failures, because map only touches successful
     * pages.
     */
    override fun page(index: Int): Result<PipelinePdfPage> =
        handle.page(index).map { page ->
            when (page) {
                is PdfPageContent.Text -> PipelinePdfPage.Text(page.text)
                is PdfPageContent.BitmapPage ->
                    PipelinePdfPage.Image(AndroidPipelinePageFrame(page.frame))
            }
        }

    override fun close() = handle.close()
}
