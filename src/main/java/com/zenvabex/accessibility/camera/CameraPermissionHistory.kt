/*
 * Exposes one mutable Boolean, requestedBefore, that implementations store and callers read or
 * set.
 */
package com.zenvabex.accessibility.camera

interface CameraPermissionHistory {
    var requestedBefore: Boolean
}
