/*
 * Suspending wait abstraction that callers can supply as a lambda.
 */
package com.zenvabex.accessibility.ui.home

internal fun interface ActionGuidanceDelay {
    /**
     * [delayMillis] 동안 대기합니다.
     */
    suspend fun await(delayMillis: Long)
}
