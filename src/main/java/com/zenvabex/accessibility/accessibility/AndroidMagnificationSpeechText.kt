/*
 * Builds the spoken result strings for magnification changes from string resources, and puts the
 * formatted scale into the message when there is no fixed string for it.
 */
package com.zenvabex.accessibility.accessibility

import android.content.Context
import com.zenvabex.accessibility.R

class AndroidMagnificationSpeechText(private val context: Context) : MagnificationSpeechText {
    override fun scaleChanged(actualScale: Float): String =
        when {
            // These are exact float comparisons, so only exactly 2.0, 3.0 and 4.0 get their own
            // strings. A scale such as 2.5 or 1.9999 goes to the else branch and is formatted into
            // the generic message.
            actualScale == 2f -> context.getString(R.string.magnification_result_scale_2)
            actualScale == 3f -> context.getString(R.string.magnification_result_scale_3)
            actualScale == 4f -> context.getString(R.string.magnification_result_scale_4)
            else -> context.getString(
                R.string.magnification_result_scale_actual,
                formatMagnificationScale(actualScale)
            )
        }

    override fun reset(): String =
        context.getString(R.string.magnification_result_reset)

    override fun undone(actualScale: Float): String =
        context.getString(
            R.string.magnification_result_undo,
            formatMagnificationScale(actualScale)
        )
}
