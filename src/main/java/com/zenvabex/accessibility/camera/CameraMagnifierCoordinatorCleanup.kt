/*
 * Wraps a coordinator as a no-argument function that releases it when invoked.
 */
package com.zenvabex.accessibility.camera

internal class CameraMagnifierCoordinatorCleanup(
    private val receiver: CameraMagnifierCoordinator,
) : () -> Unit {
        override fun invoke() = receiver.release()
}
