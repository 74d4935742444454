/*
 * Checks whether the app's own BigEyeAccessibilityService is enabled. It builds a component name
 * from the application context and compares it with the resolved component of each enabled
 * service. A missing manager or a RuntimeException gives false.
 */
package com.zenvabex.accessibility.accessibility

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.ComponentName
import android.content.Context
import android.view.accessibility.AccessibilityManager

object AccessibilityStatusHelper {
    fun isBigEyeAccessibilityServiceEnabled(context: Context): Boolean {
        return try {
            val accessibilityManager =
                context.applicationContext.getSystemService(AccessibilityManager::class.java)
                    ?: return false
            val targetServiceName = ComponentName(
                context.applicationContext,
                BigEyeAccessibilityService::class.java,
            )
            // FEEDBACK_ALL_MASK lists enabled services of every feedback type, so the match does
            // not depend on the feedback type the service declares.
            accessibilityManager
                .getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
                .any { serviceInfo ->
                    serviceInfo.componentName() == targetServiceName
                }
        } catch (e: RuntimeException) {
            false
        }
    }

    private fun AccessibilityServiceInfo.componentName(): ComponentName? {
        // Infos without a resolved service map to null, so they never equal the target.
        val serviceInfo = resolveInfo?.serviceInfo ?: return null
        return ComponentName(serviceInfo.packageName, serviceInfo.name)
    }
}
