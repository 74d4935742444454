/*
 * Lists the failure outcomes a touch read can report.
 */
package com.zenvabex.accessibility.readaloud

enum class TouchReadError {
    NoText,
    Sensitive,
    Unsupported,
    TimedOut,
    Cancelled,
    ResolutionFailed,
    SpeechFailed,
}
