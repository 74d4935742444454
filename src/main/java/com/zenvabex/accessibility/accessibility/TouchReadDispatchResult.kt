/*
 * Whether a dispatcher accepted a callback or refused it.
 */
package com.zenvabex.accessibility.accessibility

internal enum class TouchReadDispatchResult {
    Scheduled,
    Rejected,
}
