/*
 * Lists the failure reasons carried by `RecoverableError` states and by failed pipeline results.
 */
package com.zenvabex.accessibility.document

enum class DocumentReadError {
    CameraPermissionDenied,
    TooDark,
    Moving,
    NoText,
    InvalidImage,
    CorruptPdf,
    PasswordRequired,
    OcrUnavailable,
    KoreanTtsUnavailable,
    OutOfMemory,
    PlaybackFailed
}
