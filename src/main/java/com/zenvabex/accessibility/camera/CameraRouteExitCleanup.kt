package com.zenvabex.accessibility.camera

import com.zenvabex.accessibility.exit.WangNuniExitCleanupRegistry

internal class CameraRouteExitCleanup(
    registry: WangNuniExitCleanupRegistry,
    closeTts: () -> Unit,
    closeOcr: () -> Unit,
    releaseCamera: () -> Unit,
    private val onFailure: (Throwable) -> Unit = {},
) : AutoCloseable {
    private val owners = listOf(
        RetriableCleanupOwner(closeTts),
        RetriableCleanupOwner(closeOcr),
        RetriableCleanupOwner(releaseCamera),
    )
    // Each owner's release is registered with the registry, one registration per owner, in list
    // order.
    private val registrations = owners.map { owner -> registry.register(owner::release) }

    override fun close() {
        // A failing registration close must not abort teardown: the owners below
        // are still released in order TTS -> OCR -> camera, and every failure is reported.
        registrations.forEach { registration -> runCatching(registration::close).onFailure(::reportFailure) }
        owners.forEach { owner -> runCatching(owner::release).onFailure(::reportFailure) }
    }

    private fun reportFailure(error: Throwable) {
        // A throwing onFailure is swallowed, so reporting one error cannot stop the remaining
        // releases.
        runCatching { onFailure(error) }
    }
}
