/*
 * Platform-level result of one activity start, mapped one-to-one onto LaunchResult.
 */
package com.zenvabex.accessibility.launcher

enum class ActivityLaunchOutcome {
    Opened,
    AppNotFound,
    Failed,
}
