/*
 * Routes a capture through a consent activity: the region and callback are registered with
 * LegacyProjectionBroker, whose returned id rides in the intent extra. If the launch throws, the
 * broker is told to fail that id. Cancel and close withdraw the latest id and reset it to 0.
 */
package com.zenvabex.accessibility.screenread

import android.content.Context
import android.content.Intent

internal class AndroidMediaProjectionCapture(
    private val context: Context,
) : ScreenRegionCapturePort {
    private var requestId = 0L

    override fun capture(region: PhysicalScreenRect, callback: (ScreenCaptureResult) -> Unit) {
        requestId = LegacyProjectionBroker.register(region, callback)
        try {
            // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-activity
            // context.
            context.startActivity(
                Intent(context, ScreenCaptureConsentActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(LegacyProjectionBroker.EXTRA_REQUEST_ID, requestId),
            )
        } catch (_: RuntimeException) {
            LegacyProjectionBroker.fail(requestId, ScreenCaptureResult.Failed)
        }
    }

    override fun cancel() {
        LegacyProjectionBroker.cancel(requestId)
        requestId = 0L
    }

    override fun close() {
        cancel()
    }
}
