/*
 * Pairs a tile's bounds with the bitmap that holds its pixels.
 */
package com.zenvabex.accessibility.document

import android.graphics.Bitmap

data class DocumentImageTile(val bounds: ImageTile, val bitmap: Bitmap)
