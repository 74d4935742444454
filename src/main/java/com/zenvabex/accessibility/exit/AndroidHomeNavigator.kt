package com.zenvabex.accessibility.exit

import android.content.Context
import android.content.Intent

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

/**
 * The launcher's home screen. It is started from the application context, so it needs NEW_TASK.
 */
internal fun createAndroidHomeIntent(): Intent = Intent(Intent.ACTION_MAIN)
    .addCategory(Intent.CATEGORY_HOME)
    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
