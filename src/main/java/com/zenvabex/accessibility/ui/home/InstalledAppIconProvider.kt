/*
 * Contract for loading one specific installed app's icon as an InstalledAppIcon.
 */
package com.zenvabex.accessibility.ui.home

interface InstalledAppIconProvider {
    fun loadKakaoTalk(): InstalledAppIcon
}
