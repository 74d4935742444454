package com.zenvabex.accessibility.document

/**
 * PDF URI를 여는 경계입니다. 기본 openReduced는 open에 위임합니다.
 */
internal interface PipelinePdfSource {
    fun open(uri: String): Result<PipelinePdfHandle>

    /**
     * Without an override, reduced opening behaves exactly like open.
     */
    fun openReduced(uri: String): Result<PipelinePdfHandle> = open(uri)
}
