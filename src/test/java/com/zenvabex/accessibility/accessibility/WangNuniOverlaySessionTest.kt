/*
 * Checks that the overlay session controller shows a panel only while the gate marks the app as
 * launched, and releases it when the gate marks an exit. The factory numbers each overlay it
 * builds, so the event log shows which instance was shown, hidden or released. After each gate
 * change the main looper is idled before events are checked.
 */
package com.zenvabex.accessibility.accessibility

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WangNuniOverlaySessionTest {
    private val events = mutableListOf<String>()
    private val gate = WangNuniSessionGate(ApplicationProvider.getApplicationContext<Context>())
    private var sessions = 0
    /**
     * The controller calls this factory each time it needs a fresh overlay, and the counter
     * numbers each one.
     */
    private val controller = WangNuniOverlaySessionController(gate) {
        val session = ++sessions
        object : WangNuniSessionOverlay {
            override fun show() { events += "show $session" }
            override fun hide() { events += "hide $session" }
            override fun release() { events += "release $session" }
        }
    }

    private fun settle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun afterAnExitThePanelStaysAwayUntilTheAppIsLaunchedAgain() {
        gate.markLaunched()
        controller.connect()
        assertEquals(listOf("show 1"), events)
        gate.markExited()
        settle()
        assertEquals(listOf("show 1", "release 1"), events)
        // A service reconnecting while the user is out shows nothing.
        controller.disconnect()
        controller.connect()
        settle()
        // Reconnecting while exited logs nothing: the log still holds only the first show and
        // release.
        assertEquals(2, events.size)
        gate.markLaunched()
        settle()
        // A new launch builds a fresh overlay, number 2, rather than reusing the released one.
        assertEquals(listOf("show 1", "release 1", "show 2"), events)
        controller.disconnect()
        gate.markExited()
        settle()
        // After a disconnect, the later exit still ends with overlay 2 released and no other
        // event.
        assertEquals(listOf("show 1", "release 1", "show 2", "release 2"), events)
    }
}
