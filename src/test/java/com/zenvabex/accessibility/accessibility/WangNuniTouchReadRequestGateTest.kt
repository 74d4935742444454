/*
 * Exercises the read-button gate with a lock state and a TalkBack state that can be switched. A
 * refused press announces its reason, with the lock checked before TalkBack, and a press reads the
 * screen only once both are off.
 */
package com.zenvabex.accessibility.accessibility

import com.zenvabex.accessibility.readaloud.TouchReadUnavailableReason
import org.junit.Assert.assertEquals
import org.junit.Test

class WangNuniTouchReadRequestGateTest {
    @Test
    fun pressIsRefusedWithItsReasonWhileLockedOrUnderTalkBack() {
        var locked = true
        var talkBack = true
        val heard = mutableListOf<Any>()
        val gate = WangNuniTouchReadRequestGate(
            isTalkBackEnabled = { talkBack },
            isDeviceLocked = { locked },
            readVisibleScreen = { heard += "read" },
            announceUnavailable = { heard += it },
        )
        // With both on, only DeviceLocked is announced, so the lock check comes first.
        gate.onReadButton()
        locked = false
        gate.onReadButton()
        talkBack = false
        gate.onReadButton()
        assertEquals(
            listOf(TouchReadUnavailableReason.DeviceLocked, TouchReadUnavailableReason.TouchExploration, "read"),
            heard,
        )
    }
}
