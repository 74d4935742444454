/*
 * Outcome of one camera command, such as a zoom or torch change, without details.
 */
package com.zenvabex.accessibility.camera

sealed interface CameraCommandResult {
    data object Success : CameraCommandResult
    data object Failed : CameraCommandResult
}
