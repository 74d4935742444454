package com.zenvabex.accessibility.ui.splash

/**
 * The app opens on Splash and moves to Home once; WangNuniSplashState never moves it back.
 */
enum class LaunchStage {
    Splash,
    Home,
}
