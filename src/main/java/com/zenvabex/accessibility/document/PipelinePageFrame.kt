package com.zenvabex.accessibility.document

/**
 * 닫을 수 있는 페이지 프레임을 감쌉니다.
 */
internal interface PipelinePageFrame : AutoCloseable {
    val frame: DocumentPageFrame
}
