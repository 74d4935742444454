/*
 * Marks whether the magnifier shows a live preview or a frozen frame.
 */
package com.zenvabex.accessibility.camera

sealed interface CameraMode {
    data object Live : CameraMode
    data object Frozen : CameraMode
}
