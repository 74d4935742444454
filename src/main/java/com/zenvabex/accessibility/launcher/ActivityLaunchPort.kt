/*
 * Contract for starting each launcher target's activity, so DefaultAppLauncher depends on it
 * rather than on Android classes.
 */
package com.zenvabex.accessibility.launcher

interface ActivityLaunchPort {
    fun openKakao(packageName: String): ActivityLaunchOutcome

    fun openDialer(): ActivityLaunchOutcome

    fun openMessages(): ActivityLaunchOutcome

    fun openContacts(): ActivityLaunchOutcome
}
