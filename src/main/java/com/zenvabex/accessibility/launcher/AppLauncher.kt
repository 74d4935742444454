/*
 * Entry point callers use to open a LaunchTarget and learn the result.
 */
package com.zenvabex.accessibility.launcher

interface AppLauncher {
    fun launch(target: LaunchTarget): LaunchResult
}
