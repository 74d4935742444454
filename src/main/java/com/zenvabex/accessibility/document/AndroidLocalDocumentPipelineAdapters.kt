/*
 * Builds the Android document pipeline from content-resolver image sources, a PDF source bound to
 * the application context and ML Kit OCR engines. Two engines are created, one standard and one
 * with a reduced budget, and both share one deadline scheduler. adaptivePipelineOcr turns a
 * DocumentOcrEngine into a PipelineAdaptiveOcr by building a new AdaptiveDocumentOcr for each
 * recognition call. The camera handoff factory uses the same kind of image source over a temporary
 * URI.
 */
package com.zenvabex.accessibility.document

import android.content.Context

internal fun createLocalDocumentPipeline(
    context: Context,
    cameraHandoff: CameraFrameHandoff,
): DocumentPipeline {
    val images = AndroidPipelineImageSource(ImageDocumentSource(context.contentResolver))
    val standardEngine = MlKitDocumentOcrEngine()
    val reducedEngine = MlKitDocumentOcrEngine(reducedBudget = true)
    // A single scheduler instance is shared by both OCR paths, so their deadlines are posted to
    // the same handler.
    val ocrScheduler = AndroidOcrDeadlineScheduler()
    return LocalDocumentPipeline(
        images = images,
        pdf = AndroidPipelinePdfSource(PdfDocumentSource(context.applicationContext)),
        cameraHandoff = cameraHandoff,
        standardOcr = standardEngine.adaptivePipelineOcr(ocrScheduler),
        reducedOcr = reducedEngine.adaptivePipelineOcr(ocrScheduler),
    )
}

internal fun createTemporaryUriCameraFrameHandoff(
    context: Context,
): TemporaryUriCameraFrameHandoff =
    TemporaryUriCameraFrameHandoff(
        AndroidPipelineImageSource(ImageDocumentSource(context.contentResolver)),
    )

private fun DocumentOcrEngine.adaptivePipelineOcr(
    scheduler: OcrDeadlineScheduler,
): PipelineAdaptiveOcr = object : PipelineAdaptiveOcr {
    // Passes isCurrent through as isGenerationCurrent, so the OCR result can be checked against
    // the latest generation.
    override fun recognize(
        frame: DocumentPageFrame,
        generation: Long,
        isCurrent: (Long) -> Boolean,
        callback: (AdaptiveOcrResult) -> Unit,
    ): CancellableDocumentJob =
        AdaptiveDocumentOcr(
            this@adaptivePipelineOcr,
            scheduler,
        ).recognize(frame, generation, isGenerationCurrent = isCurrent, callback = callback)

    // Same as recognize, but it also forwards onFailure so errors reach the caller instead of only
    // the result callback.
    override fun recognizeWithFailure(
        frame: DocumentPageFrame,
        generation: Long,
        isCurrent: (Long) -> Boolean,
        onFailure: (Throwable) -> Unit,
        callback: (AdaptiveOcrResult) -> Unit,
    ): CancellableDocumentJob =
        AdaptiveDocumentOcr(this@adaptivePipelineOcr, scheduler).recognize(
            frame = frame,
            generation = generation,
            isGenerationCurrent = isCurrent,
            onFailure = onFailure,
            callback = callback,
        )
}
