/*
 * Reasons an attempt failed, carried by failure results and error states.
 */
package com.zenvabex.accessibility.ocr

enum class OcrFailure {
    SnapshotUnavailable,
    InvalidInput,
    RecognitionFailed,
}
