/*
 * Owns a PdfRenderer and its ParcelFileDescriptor and closes both in one call.
 */
package com.zenvabex.accessibility.document

import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor

internal class RendererOwner(
    private val descriptor: ParcelFileDescriptor,
    val renderer: PdfRenderer
) : AutoCloseable {
    private var closed = false

    override fun close() {
        if (closed) return
        // The flag is set before closing, so later calls return early and a close that throws is
        // not retried.
        closed = true
        try {
            renderer.close()
        } finally {
            // In finally, so the descriptor is closed even when renderer.close throws.
            descriptor.close()
        }
    }
}
