/*
 * Loads the KakaoTalk icon in two stages, first looking it up through an
 * InstalledApplicationIconSource and then converting the result to a bitmap. The public
 * constructor builds that source from a PackageManager, while the internal one accepts any source.
 */
package com.zenvabex.accessibility.ui.home

import android.content.pm.PackageManager

import androidx.compose.ui.graphics.ImageBitmap

class AndroidInstalledAppIconProvider internal constructor(private val iconSource: InstalledApplicationIconSource) : InstalledAppIconProvider {

    /**
     * Android [PackageManager]를 아이콘 소스로 감싸는 보조 생성자입니다.
     */
    constructor(packageManager: PackageManager) : this(PackageManagerInstalledApplicationIconSource(packageManager))

    /**
     * KakaoTalk 아이콘을 불러오고, 아이콘 조회나 drawable→bitmap 변환이 실패하면
     * 기본 아이콘 fallback을 반환합니다.
     */
    override fun loadKakaoTalk(): InstalledAppIcon {
        // A null result and a RuntimeException from the lookup both end in Fallback.
        val conversion = try {
            iconSource.loadIcon(packageName = KAKAO_TALK_PACKAGE)
        } catch (e: RuntimeException) {
            null
        } ?: return InstalledAppIcon.Fallback
        // Conversion failures are handled separately, so Available is returned only when both
        // stages succeed.
        val bitmap: ImageBitmap = try {
            conversion.toImageBitmap()
        } catch (e: RuntimeException) {
            null
        } ?: return InstalledAppIcon.Fallback
        return InstalledAppIcon.Available(bitmap)
    }

    private companion object {
        const val KAKAO_TALK_PACKAGE = "com.kakao.talk"
    }
}
