/*
 * Result of scheduling a touch read: the TouchReadTimer when scheduled, otherwise Failed.
 */
package com.zenvabex.accessibility.readaloud

internal sealed interface TouchReadScheduleResult {
    data class Scheduled(val timer: TouchReadTimer) : TouchReadScheduleResult
    data object Failed : TouchReadScheduleResult
}
