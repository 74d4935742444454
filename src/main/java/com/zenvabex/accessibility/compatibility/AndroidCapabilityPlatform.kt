/*
 * Answers the CapabilityPlatform questions from the PackageManager: hardware checks read system
 * features, and app checks ask whether an intent resolves to an activity or whether a package has
 * a launch intent.
 */
package com.zenvabex.accessibility.compatibility

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.ContactsContract

class AndroidCapabilityPlatform(context: Context) : CapabilityPlatform {
    private val packageManager = context.applicationContext.packageManager

    override fun hasCamera(): Boolean =
        packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)

    override fun hasTorch(): Boolean =
        packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)

    override fun canOpenDialer(): Boolean =
        Intent(Intent.ACTION_DIAL).canResolve()

    /**
     * The selector intent matches whichever app is in the messaging category, not a particular
     * send action.
     */
    override fun canOpenMessaging(): Boolean =
        Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MESSAGING)
            .canResolve()

    override fun canOpenContacts(): Boolean =
        Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI).canResolve()

    /**
     * False when the package is absent or has no launcher activity. On Android 11 and later,
     * package visibility rules can also hide it.
     */
    override fun canOpenKakaoTalk(): Boolean =
        packageManager.getLaunchIntentForPackage(KAKAO_PACKAGE) != null

    /**
     * This resolveActivity overload is deprecated on newer API levels; MATCH_DEFAULT_ONLY counts
     * only activities accepting CATEGORY_DEFAULT, which startActivity requires for implicit
     * intents.
     */
    @Suppress("DEPRECATION")
    private fun Intent.canResolve(): Boolean =
        packageManager.resolveActivity(
            this,
            PackageManager.MATCH_DEFAULT_ONLY
        ) != null

    private companion object {
        const val KAKAO_PACKAGE = "com.kakao.talk"
    }
}
