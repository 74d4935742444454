/*
 * Holds the single active magnification gateway and keeps the coordinator attached to it. connect
 * detaches and closes any previous gateway before attaching the new one. disconnect acts only on
 * the current gateway, so a stale gateway cannot clear its replacement, and every method
 * synchronizes on the registry.
 */
package com.zenvabex.accessibility.accessibility

class MagnificationSessionRegistry(
    val coordinator: MagnificationCoordinator,
) {
    companion object {
        val instance = MagnificationSessionRegistry(MagnificationCoordinator())
    }

    private var gateway: CloseableMagnificationGateway? = null

    @Synchronized
    internal fun connect(gateway: CloseableMagnificationGateway) {
        // Connecting the same gateway again returns at once, so it is not closed and then
        // reattached.
        if (this.gateway === gateway) return
        this.gateway?.let { previous ->
            coordinator.detach(previous)
            previous.close()
        }
        this.gateway = gateway
        coordinator.attach(gateway)
    }

    @Synchronized
    internal fun disconnect(gateway: CloseableMagnificationGateway) {
        if (this.gateway !== gateway) return
        this.gateway = null
        coordinator.detach(gateway)
        gateway.close()
    }

    @Synchronized
    internal fun currentGateway(): CloseableMagnificationGateway? = gateway
}
