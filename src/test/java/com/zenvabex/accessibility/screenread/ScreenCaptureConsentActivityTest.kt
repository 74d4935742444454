/*
 * Robolectric tests of the consent path in AndroidMediaProjectionCapture. A capture request starts
 * ScreenCaptureConsentActivity carrying a request id; the test builds that activity from the
 * started intent and feeds it the system consent dialog's result. Whatever the capture delivers
 * lands in results.
 */
package com.zenvabex.accessibility.screenread

import android.app.Activity
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreenCaptureConsentActivityTest {
    private val application = ApplicationProvider.getApplicationContext<Application>()
    private val results = mutableListOf<ScreenCaptureResult>()
    private val capture = AndroidMediaProjectionCapture(application)

    private fun consentActivity(): Activity {
        capture.capture(PhysicalScreenRect(0f, 0f, 100f, 100f)) { results += it }
        val started = shadowOf(application).nextStartedActivity
        // A missing extra would read as the 0L default, so a positive id shows that the request
        // was tagged.
        assertTrue(started.getLongExtra(LegacyProjectionBroker.EXTRA_REQUEST_ID, 0L) > 0L)
        return Robolectric.buildActivity(ScreenCaptureConsentActivity::class.java, started).setup().get()
    }

    @Test
    fun refusedConsentIsDeliveredToTheWaitingCapture() {
        val activity = consentActivity()
        // The activity asks for consent with startActivityForResult; receiveResult hands it a
        // refusal as if from that dialog.
        val consent = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(ScreenCaptureResult.ConsentDenied), results)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aCaptureCancelledMeanwhileGetsNothingMore() {
        val activity = consentActivity()
        // The capture is cancelled before consent arrives. Even with RESULT_OK, results then holds
        // only Failed and the activity still finishes.
        capture.cancel()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertEquals(listOf(ScreenCaptureResult.Failed), results)
        assertTrue(activity.isFinishing)
    }
}
