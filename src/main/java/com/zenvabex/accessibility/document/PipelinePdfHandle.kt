package com.zenvabex.accessibility.document

/**
 * 열린 PDF의 페이지 수와 페이지 접근을 제공하며 닫을 수 있습니다.
 */
internal interface PipelinePdfHandle : AutoCloseable {
    val pageCount: Int

    /**
     * Each page returns its own Result, so one failing page can be reported without failing the
     * handle.
     */
    fun page(index: Int): Result<PipelinePdfPage>
}
