/*
 * Reasons touch reading cannot run, carried by TouchReadState.Unavailable.
 */
package com.zenvabex.accessibility.readaloud

internal enum class TouchReadUnavailableReason {
    TouchExploration,
    DeviceLocked,
    ServiceUnavailable,
}
