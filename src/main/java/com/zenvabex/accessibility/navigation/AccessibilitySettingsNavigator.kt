/*
 * Opens the system accessibility settings, preferring the detail screen of
 * BigEyeAccessibilityService. An internal overload builds the ordered list of requests from an SDK
 * level and a flattened component name, then hands each request to a launch callback. The public
 * overload supplies the real SDK level and a callback that fires the intent and reports whether
 * the start succeeded.
 */
package com.zenvabex.accessibility.navigation

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build

import com.zenvabex.accessibility.accessibility.BigEyeAccessibilityService

internal const val ACCESSIBILITY_DETAILS_SETTINGS_ACTION =
    "android.settings.ACCESSIBILITY_DETAILS_SETTINGS"

internal const val ACCESSIBILITY_SETTINGS_ACTION = "android.settings.ACCESSIBILITY_SETTINGS"

// Tries the service's detail screen first (API 26+), then the general accessibility settings.
internal fun openAccessibilitySettings(
    sdkInt: Int,
    serviceComponentName: String,
    launch: (AccessibilitySettingsRequest) -> Boolean,
): Boolean {
    val requests = buildList {
        if (sdkInt >= Build.VERSION_CODES.O) {
            add(
                AccessibilitySettingsRequest(
                    action = ACCESSIBILITY_DETAILS_SETTINGS_ACTION,
                    serviceComponentName = serviceComponentName,
                ),
            )
        }
        add(AccessibilitySettingsRequest(action = ACCESSIBILITY_SETTINGS_ACTION))
    }

    // any stops at the first request whose launch returns true. On API 26 with a working detail
    // screen, the general settings are never opened. A false result means every attempt failed.
    return requests.any(launch)
}

fun openAccessibilitySettings(context: Context): Boolean {
    val serviceComponentName = ComponentName(
        context,
        BigEyeAccessibilityService::class.java,
    ).flattenToString()

    return openAccessibilitySettings(
        sdkInt = Build.VERSION.SDK_INT,
        serviceComponentName = serviceComponentName,
    ) { request ->
        try {
            // Only the detail request carries a component name, passed as EXTRA_COMPONENT_NAME.
            val intent = Intent(request.action).apply {
                request.serviceComponentName?.let { component ->
                    putExtra(Intent.EXTRA_COMPONENT_NAME, component)
                }
            }
            context.startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            false
        } catch (_: SecurityException) {
            false
        } catch (_: RuntimeException) {
            false
        }
    }
}
