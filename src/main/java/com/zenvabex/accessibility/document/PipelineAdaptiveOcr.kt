package com.zenvabex.accessibility.document

/**
 * 실패 콜백을 받는 인식 진입점을 제공합니다. 기본 구현은 실패 콜백 없이 recognize에 위임합니다.
 */
internal fun interface PipelineAdaptiveOcr {
    fun recognize(
        frame: DocumentPageFrame,
        generation: Long,
        isCurrent: (Long) -> Boolean,
        callback: (AdaptiveOcrResult) -> Unit
    ): CancellableDocumentJob

    /**
     * The default never calls onFailure, so failures reach the caller only when an implementation
     * overrides this.
     */
    fun recognizeWithFailure(
        frame: DocumentPageFrame,
        generation: Long,
        isCurrent: (Long) -> Boolean,
        onFailure: (Throwable) -> Unit,
        callback: (AdaptiveOcrResult) -> Unit
    ): CancellableDocumentJob = recognize(frame, generation, isCurrent, callback)
}
