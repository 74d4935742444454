package com.zenvabex.accessibility

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Application
import android.content.ComponentName
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.zenvabex.accessibility.accessibility.BigEyeAccessibilityService
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers

/**
 * Starts 왕눈이 on its host, Robolectric, doing only what the device would: the launcher opens the
 * app, the splash passes, the user turns on the accessibility service and the system connects it.
 * Then it prints what the screen shows. Run with
 * `mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppStart {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val mainLooper = shadowOf(Looper.getMainLooper())

    @Test
    fun start() {
        val launcherIntent = requireNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName))
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcherIntent).setup()
        // The splash shows for 3 s. Compose's delay there runs on the wall clock, so the looper's
        // clock is advanced as the time passes.
        repeat(35) {
            Thread.sleep(100)
            mainLooper.idleFor(Duration.ofMillis(100))
        }

        val service = connectService()
        // Back from the accessibility settings, the app resumes.
        activity.pause().resume()
        mainLooper.idle()

        println("== 왕눈이 (MainActivity)")
        val root = activity.get().window.decorView.findComposeRoot()
        root?.semanticsOwner?.rootSemanticsNode?.let { printTexts(it, depth = 0) }
        println("== 떠 있는 조작판 (BigEyeAccessibilityService)")
        val windowManager = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java))
        windowManager.views.forEach { printDescriptions(it, depth = 0) }
    }

    /** What the system does once the user turns the service on in the accessibility settings. */
    private fun connectService(): BigEyeAccessibilityService {
        val component = ComponentName(app, BigEyeAccessibilityService::class.java)
        Settings.Secure.putString(
            app.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            component.flattenToString(),
        )
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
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
        shadowOf(app.getSystemService(AccessibilityManager::class.java)).setEnabledAccessibilityServiceList(listOf(enabled))
        val service = Robolectric.buildService(BigEyeAccessibilityService::class.java).create().get()
        ReflectionHelpers.callInstanceMethod<Any>(service, "onServiceConnected")
        mainLooper.idle()
        return service
    }

    private fun View.findComposeRoot(): RootForTest? = when {
        this is RootForTest -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findComposeRoot() }
        else -> null
    }

    private fun printTexts(node: SemanticsNode, depth: Int) {
        val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        if (texts.isNotEmpty()) println("  ".repeat(depth) + texts.joinToString(" / ") { it.replace('\n', ' ') })
        node.children.forEach { printTexts(it, depth + if (texts.isEmpty()) 0 else 1) }
    }

    private fun printDescriptions(view: View, depth: Int) {
        if (!view.isShown) return
        val description = view.contentDescription
        if (!description.isNullOrBlank()) println("  ".repeat(depth) + description)
        if (view is ViewGroup) {
            (0 until view.childCount).forEach { printDescriptions(view.getChildAt(it), depth + if (description.isNullOrBlank()) 0 else 1) }
        }
    }
}
