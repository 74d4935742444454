package com.zenvabex.accessibility.document

/**
 * 단일 이미지 URI를 페이지 프레임으로 여는 경계입니다.
 */
internal interface PipelineImageSource {
    /**
     * Success yields a closeable frame, and closing it is the caller's job.
     */
    fun open(uri: String): Result<PipelinePageFrame>
}
