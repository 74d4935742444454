/*
 * Opens PDFs as pipeline handles. openReduced differs from open only in setting reducedBudget on
 * the input.
 */
package com.zenvabex.accessibility.document

internal class AndroidPipelinePdfSource(
    private val source: PdfDocumentSource,
) : PipelinePdfSource {
    override fun open(uri: String): Result<PipelinePdfHandle> =
        source.open(DocumentInput.Pdf(uri)).map(::AndroidPipelinePdfHandle)

    override fun openReduced(uri: String): Result<PipelinePdfHandle> =
        source.open(DocumentInput.Pdf(uri, reducedBudget = true)).map(::AndroidPipelinePdfHandle)
}
