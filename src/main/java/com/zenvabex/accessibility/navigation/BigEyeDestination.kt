/*
 * Routes and Korean screen titles for the app's screens, with Splash and Home sharing one title.
 * placeholderDestinations is always an empty list.
 */
package com.zenvabex.accessibility.navigation

sealed class BigEyeDestination(
    val route: String,
    val title: String,
) {
    data object Splash : BigEyeDestination(route = "splash", title = "왕눈이")

    data object Home : BigEyeDestination(route = "home", title = "왕눈이")

    data object Magnification : BigEyeDestination(route = "magnification", title = "화면 크게 보기")

    data object Camera : BigEyeDestination(route = "camera", title = "카메라 돋보기")

    data object Reader : BigEyeDestination(route = "reader", title = "글자 읽어주기")

    data object GuardianSettings :
        BigEyeDestination(route = "guardian_settings", title = "보호자 설정")

    companion object {
        val placeholderDestinations: List<BigEyeDestination> = emptyList()
    }
}
