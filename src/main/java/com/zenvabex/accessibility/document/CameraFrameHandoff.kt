/*
 * Gives the pipeline a captured camera frame looked up by its capture id, or a failure.
 */
package com.zenvabex.accessibility.document

internal interface CameraFrameHandoff {
    fun claim(captureId: String): Result<PipelinePageFrame>
}
