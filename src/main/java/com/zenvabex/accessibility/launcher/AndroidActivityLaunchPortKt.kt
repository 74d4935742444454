package com.zenvabex.accessibility.launcher

import android.content.Context

/**
 * Builds the production launcher on top of the Android-backed port.
 */
internal fun createAndroidAppLauncher(context: Context): AppLauncher =
    DefaultAppLauncher(AndroidActivityLaunchPort(context))
