/*
 * Enumerates four magnification screens: home, setup, manual setup and error.
 */
package com.zenvabex.accessibility.accessibility

enum class MagnificationScreen {
    Home,
    Setup,
    ManualSetup,
    Error,
}
