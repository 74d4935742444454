/*
 * These tests run the launcher from createAndroidAppLauncher against Robolectric's package
 * manager. They check the LaunchResult for each target and the message resource that
 * LaunchFailureUi picks for it. KakaoTalk gets separate messages for "not installed" and "failed
 * to launch", while each other target uses one message for both.
 */
package com.zenvabex.accessibility.launcher

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.test.core.app.ApplicationProvider
import com.zenvabex.accessibility.R
import com.zenvabex.accessibility.ui.launcher.LaunchFailureUi
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchFailureMessageTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Built on the application context, so shadowOf(context) sees the activities it starts.
     */
    private val launcher = createAndroidAppLauncher(context)

    @Test
    fun kakaoTalkMissingIsToldApartFromAFailedLaunch() {
        // No KakaoTalk activity is registered yet, so the launch reports AppNotFound rather than
        // Failed.
        assertEquals(LaunchResult.AppNotFound, launcher.launch(LaunchTarget.KakaoTalk))
        assertEquals(R.string.launch_kakao_not_found, LaunchFailureUi.from(LaunchTarget.KakaoTalk, LaunchResult.AppNotFound).messageRes)
        assertEquals(R.string.launch_kakao_failed, LaunchFailureUi.from(LaunchTarget.KakaoTalk, LaunchResult.Failed).messageRes)

        // Registering this component with a MAIN/LAUNCHER filter makes it resolvable as
        // KakaoTalk's launcher entry.
        val kakao = ComponentName("com.kakao.talk", "com.kakao.talk.activity.SplashActivity")
        shadowOf(context.packageManager).addActivityIfNotPresent(kakao)
        shadowOf(context.packageManager).addIntentFilterForActivity(
            kakao,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
        assertEquals(LaunchResult.Success, launcher.launch(LaunchTarget.KakaoTalk))
        // The started intent names exactly the registered component.
        assertEquals(kakao, shadowOf(context).nextStartedActivity.component)
    }

    @Test
    fun theOtherAppsHaveOneMessageForAnyFailure() {
        // No dialer, messaging or contacts app can take the intent.
        shadowOf(context).checkActivities(true)
        // Each target reports AppNotFound, and both AppNotFound and Failed map to that target's
        // single message.
        for ((target, message) in listOf(
            LaunchTarget.Dialer to R.string.launch_dialer_failed,
            LaunchTarget.Messages to R.string.launch_messages_failed,
            LaunchTarget.Contacts to R.string.launch_contacts_failed,
        )) {
            val result = launcher.launch(target)
            assertEquals(LaunchResult.AppNotFound, result)
            assertEquals(message, LaunchFailureUi.from(target, result).messageRes)
            assertEquals(message, LaunchFailureUi.from(target, LaunchResult.Failed).messageRes)
        }
    }
}
