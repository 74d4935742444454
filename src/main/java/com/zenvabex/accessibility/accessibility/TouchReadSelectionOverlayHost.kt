/*
 * Contract for attaching a tap-capturing overlay that hands tapped screen points to a callback,
 * and for removing it again.
 */
package com.zenvabex.accessibility.accessibility

import com.zenvabex.accessibility.readaloud.ScreenPoint

internal interface TouchReadSelectionOverlayHost {
    fun attach(onTap: (ScreenPoint) -> Unit): Boolean

    fun remove(): Boolean

    val hasOwnedAttachments: Boolean
}
