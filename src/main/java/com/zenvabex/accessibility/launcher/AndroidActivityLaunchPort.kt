/*
 * Starts activities through the application context and turns each platform failure into an
 * ActivityLaunchOutcome instead of letting it escape. The package-based path first asks the
 * package manager for a launch intent. The other three paths take prebuilt intents from
 * AndroidLaunchIntentFactory. Every path ends in the shared open helper.
 */
package com.zenvabex.accessibility.launcher

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent

internal class AndroidActivityLaunchPort(context: Context) : ActivityLaunchPort {
    /**
     * Because only the application context is kept, every started intent must carry
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private val applicationContext = context.applicationContext

    override fun openKakao(packageName: String): ActivityLaunchOutcome {
        // A null launch intent means the package has no launcher entry, so AppNotFound is returned
        // without trying startActivity.
        val intent = applicationContext.packageManager.getLaunchIntentForPackage(packageName)
            ?: return ActivityLaunchOutcome.AppNotFound
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return open(intent)
    }

    override fun openDialer(): ActivityLaunchOutcome = open(AndroidLaunchIntentFactory.dialer())

    override fun openMessages(): ActivityLaunchOutcome = open(AndroidLaunchIntentFactory.messages())

    override fun openContacts(): ActivityLaunchOutcome = open(AndroidLaunchIntentFactory.contacts())

    /**
     * ActivityNotFoundException is a RuntimeException, so its catch must stay first.
     * SecurityException and any other runtime error both become Failed.
     */
    private fun open(intent: Intent): ActivityLaunchOutcome =
        try {
            applicationContext.startActivity(intent)
            ActivityLaunchOutcome.Opened
        } catch (_: ActivityNotFoundException) {
            ActivityLaunchOutcome.AppNotFound
        } catch (_: SecurityException) {
            ActivityLaunchOutcome.Failed
        } catch (_: RuntimeException) {
            ActivityLaunchOutcome.Failed
        }
}

internal fun createAndroidAppLauncher(context: Context): AppLauncher =
    DefaultAppLauncher(AndroidActivityLaunchPort(context))
