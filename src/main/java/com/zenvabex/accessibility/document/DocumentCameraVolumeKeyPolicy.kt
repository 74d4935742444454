/*
 * Consumes a volume key event only on key-down while the document camera owns focus. For example,
 * ACTION_UP returns false even with focus held.
 */
package com.zenvabex.accessibility.document

import android.view.KeyEvent

internal object DocumentCameraVolumeKeyPolicy {
    fun consume(
        ownsFocus: Boolean,
        action: Int,
        isVolumeKey: Boolean,
        repeatCount: Int = 0,
    ): Boolean = ownsFocus && action == KeyEvent.ACTION_DOWN && isVolumeKey
}
