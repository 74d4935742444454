/*
 * Adapts an OCR coordinator into a no-argument function that closes it when invoked.
 */
package com.zenvabex.accessibility.camera

import com.zenvabex.accessibility.ocr.OcrCoordinator

internal class OcrCoordinatorCleanup(
    private val receiver: OcrCoordinator,
) : () -> Unit {
        override fun invoke() = receiver.close()
}
