package com.zenvabex.accessibility.exit

import android.content.Context

class AndroidHomeNavigator(
    context: Context,
    private val activityRegistry: WangNuniActivityRegistry = WangNuniActivityRegistry.instance,
) : HomeNavigator {
    private val applicationContext = context.applicationContext

    override fun goHome() {
        // Registered activities are finished first, then the home intent starts from the
        // application context.
        activityRegistry.finishAll()
        applicationContext.startActivity(createAndroidHomeIntent())
    }
}
