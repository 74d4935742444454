/*
 * Adapts Android's PackageManager to the icon source: the drawable found for a package is wrapped
 * for bitmap conversion, and an unknown package yields null.
 */
package com.zenvabex.accessibility.ui.home

import android.content.pm.PackageManager

internal class PackageManagerInstalledApplicationIconSource(
    private val packageManager: PackageManager,
) : InstalledApplicationIconSource {
    override fun loadIcon(packageName: String): InstalledAppIconConversion? =
        (try {
            packageManager.getApplicationIcon(packageName)
        } catch (_: PackageManager.NameNotFoundException) {
            // Only a missing package is absorbed here; any other exception from the lookup
            // propagates to the caller.
            null
        })?.let(::AndroidDrawableInstalledAppIconConversion)
}
