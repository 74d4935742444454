/*
 * Holds composable pieces for a lazy list of magnification guidance, each a LazyItemScope lambda
 * drawing one icon, title or description, grouped into an enable prompt, a cannot-open-settings
 * notice and a failed-magnification notice.
 */
package com.zenvabex.accessibility.ui.magnification

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Each lambda is built once at object initialization, so every read returns the same instance,
 * ready to pass as a LazyListScope item's content.
 */
internal object MagnificationGuidanceItems {
    /**
     * The enable group passes false to GuidanceIcon; both failure groups pass true.
     */
    val guidanceIconEnable: @Composable (LazyItemScope.() -> Unit) = {
        GuidanceIcon(false)
    }

    val guidanceTitleEnable: @Composable (LazyItemScope.() -> Unit) = {
        GuidanceTitle("화면 확대 기능을\n한 번만 켜주세요")
    }

    val guidanceDescriptionFirst: @Composable (LazyItemScope.() -> Unit) = {
        GuidanceDescription("처음 한 번만 설정하면\n다음부터는 돋보기 버튼만 누르면 됩니다.")
    }

    /**
     * Explains how to allow restricted settings when the app appears greyed out.
     */
    val guidanceDescriptionPath: @Composable (LazyItemScope.() -> Unit) = {
        GuidanceDescription(
            "왕눈이가 회색이면\n" +
                "설정 → 애플리케이션 → 왕눈이\n" +
                "→ 오른쪽 위 ⋮ → 제한된 설정 허용",
        )
    }

    val guidanceIconCannotOpen: @Composable (LazyItemScope.() -> Unit) = {
        GuidanceIcon(true)
    }

    val guidanceTitleCannotOpen: @Composable (LazyItemScope.() -> Unit) = {
        GuidanceTitle("설정 화면을 열 수 없습니다.")
    }

    /**
     * Gives the manual accessibility route, then repeats the restricted-settings steps from
     * guidanceDescriptionPath.
     */
    val guidanceDescriptionSettings: @Composable (LazyItemScope.() -> Unit) = {
        GuidanceDescription(
            "휴대폰 설정에서\n" +
                "접근성 → 설치된 앱 → 왕눈이\n" +
                "순서로 켜주세요.\n\n" +
                "왕눈이가 회색이면\n" +
                "설정 → 애플리케이션 → 왕눈이\n" +
                "→ 오른쪽 위 ⋮ → 제한된 설정 허용",
        )
    }

    /**
     * Same content as guidanceIconCannotOpen, but a separate lambda instance.
     */
    val guidanceIconFailed: @Composable (LazyItemScope.() -> Unit) = {
        GuidanceIcon(true)
    }

    val guidanceTitleFailed: @Composable (LazyItemScope.() -> Unit) = {
        GuidanceTitle("화면을 크게 하지 못했습니다.")
    }

    val guidanceDescriptionCheck: @Composable (LazyItemScope.() -> Unit) = {
        GuidanceDescription("화면 확대 기능이 켜져 있는지\n확인해 주세요.")
    }
}
