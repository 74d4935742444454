package com.zenvabex.accessibility

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Looper
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.zenvabex.accessibility.accessibility.BigEyeAccessibilityService
import com.zenvabex.accessibility.host.HostAndroidKeyStore
import java.time.Duration
import java.util.Locale
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers

/**
 * Starts 왕눈이 on its host, Robolectric, doing only the host's part: the launcher opens the app,
 * the splash passes, the user turns the accessibility service on and the system connects it. Then
 * it prints what the screen shows. Kept out of the test suite by its name; run it with
 * `mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val mainLooper = shadowOf(Looper.getMainLooper())

    @Test
    fun start() {
        HostAndroidKeyStore.install()
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN)
        val launch = requireNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName))
            .addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        // The splash waits on the clock of its coroutine's delay, which is the real one.
        repeat(40) {
            Thread.sleep(100)
            mainLooper.idleFor(Duration.ofMillis(100))
        }

        // The user turns the service on in the accessibility settings; the system connects it.
        val component = ComponentName(context, BigEyeAccessibilityService::class.java)
        Settings.Secure.putString(
            context.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            component.flattenToString(),
        )
        // The app reads the enabled services from the AccessibilityManager, which reports this one.
        val enabled = AccessibilityServiceInfo()
        ReflectionHelpers.setField(
            enabled,
            "mResolveInfo",
            ResolveInfo().apply {
                serviceInfo = ServiceInfo().apply {
                    packageName = component.packageName
                    name = component.className
                }
            },
        )
        shadowOf(context.getSystemService(AccessibilityManager::class.java)).setEnabledAccessibilityServiceList(listOf(enabled))
        val service = Robolectric.buildService(BigEyeAccessibilityService::class.java).create().get()
        ReflectionHelpers.callInstanceMethod<Any>(service, "onServiceConnected")
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS) }
        activity.pause().resume()
        mainLooper.idle()

        println("== 왕눈이 (MainActivity)")
        findComposeRoot(activity.get().window.decorView)?.semanticsOwner?.unmergedRootSemanticsNode?.let(::printNode)
        println("== 떠 있는 조작판 (BigEyeAccessibilityService)")
        val overlays = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(Context.WINDOW_SERVICE)).views
        (overlays + listOfNotNull(service.floatingController?.currentOverlayView())).distinct().forEach(::printView)
    }

    private fun findComposeRoot(view: View): RootForTest? = when (view) {
        is RootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findComposeRoot(view.getChildAt(it)) }
        else -> null
    }

    private fun printNode(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("[$it]") }
        node.children.forEach(::printNode)
    }

    private fun printView(view: View) {
        if (view.visibility != View.VISIBLE) return
        view.contentDescription?.let { println("[$it]") } ?: (view as? TextView)?.text?.let { println(it) }
        if (view is ViewGroup) (0 until view.childCount).forEach { printView(view.getChildAt(it)) }
    }
}
