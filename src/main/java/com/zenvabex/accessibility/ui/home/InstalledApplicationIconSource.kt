/*
 * Looks up an icon by package name, returning a nullable convertible result.
 */
package com.zenvabex.accessibility.ui.home

internal interface InstalledApplicationIconSource {
    fun loadIcon(packageName: String): InstalledAppIconConversion?
}
