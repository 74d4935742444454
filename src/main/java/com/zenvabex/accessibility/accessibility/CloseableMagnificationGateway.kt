/*
 * Adds an explicit close step to a magnification gateway.
 */
package com.zenvabex.accessibility.accessibility

internal interface CloseableMagnificationGateway : MagnificationGateway {
    fun close()
}
