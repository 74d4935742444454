/*
 * Exposes a DocumentPageFrame to the pipeline. Closing the wrapper closes that frame.
 */
package com.zenvabex.accessibility.document

internal class AndroidPipelinePageFrame(
    override val frame: DocumentPageFrame,
) : PipelinePageFrame {
    override fun close() = frame.close()
}
