/*
 * Outcome of a magnification request: success, failure with or without a known snapshot, or an
 * unavailable service.
 */
package com.zenvabex.accessibility.accessibility

sealed interface MagnificationResult {
    data class Success(val snapshot: MagnificationSnapshot) : MagnificationResult
    data object Failed : MagnificationResult
    data class FailedWithSnapshot(val snapshot: MagnificationSnapshot) : MagnificationResult
    data object ServiceUnavailable : MagnificationResult
}
