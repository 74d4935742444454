/*
 * Two-valued outcome passed to the haptic port's completion callbacks.
 */
package com.zenvabex.accessibility.readaloud

enum class TouchReadOperationResult {
    Success,
    Failure,
}
