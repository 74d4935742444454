/*
 * Function object that builds each DocumentPipeline by passing the context and frame handoff to
 * createLocalDocumentPipeline.
 */
package com.zenvabex.accessibility.document

import android.content.Context

internal object DocumentPipelineFactory : (Context, CameraFrameHandoff) -> DocumentPipeline {
    override fun invoke(context: Context, handoff: CameraFrameHandoff): DocumentPipeline =
        createLocalDocumentPipeline(context, handoff)
}
