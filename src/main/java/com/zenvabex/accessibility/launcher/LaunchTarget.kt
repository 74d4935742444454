/*
 * Apps the launcher can open; KakaoTalk goes by package name, the others by intent.
 */
package com.zenvabex.accessibility.launcher

enum class LaunchTarget {
    KakaoTalk,
    Dialer,
    Messages,
    Contacts,
}
