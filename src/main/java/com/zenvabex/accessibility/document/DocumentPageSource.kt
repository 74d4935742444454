/*
 * Opens an image URI as a page frame and reports a failure through the Result.
 */
package com.zenvabex.accessibility.document

import android.net.Uri

interface DocumentPageSource {
    fun openImage(uri: Uri): Result<DocumentPageFrame>
}
