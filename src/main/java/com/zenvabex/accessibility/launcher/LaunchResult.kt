/*
 * Caller-facing launch result; each object matches one ActivityLaunchOutcome value.
 */
package com.zenvabex.accessibility.launcher

sealed interface LaunchResult {
    data object Success : LaunchResult

    data object AppNotFound : LaunchResult

    data object Failed : LaunchResult
}
