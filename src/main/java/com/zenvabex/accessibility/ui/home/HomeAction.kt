/*
 * Closed set of home-screen actions, each a single data object. Because the interface is sealed, a
 * when over HomeAction covers every case without an else branch.
 */
package com.zenvabex.accessibility.ui.home

sealed interface HomeAction {
    data object OpenCamera : HomeAction

    data object OpenReader : HomeAction

    data object OpenKakao : HomeAction

    data object OpenMagnification : HomeAction

    data object OpenPhone : HomeAction

    data object OpenContacts : HomeAction

    data object OpenMessages : HomeAction

    data object Exit : HomeAction

    data object OpenGuardianSettings : HomeAction
}
