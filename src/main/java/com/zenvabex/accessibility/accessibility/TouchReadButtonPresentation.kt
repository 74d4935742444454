/*
 * Maps a touch-read service state to one of four fixed sets of label, description and announcement
 * strings, icon, tone and enabled flag for the floating control. The companion builds these
 * instances once, and from picks one with a when that has no else branch, so it must list every
 * state. Only the unavailable set is disabled.
 */
package com.zenvabex.accessibility.accessibility

import com.zenvabex.accessibility.R
import com.zenvabex.accessibility.readaloud.TouchReadState

/** Describes the floating touch-read control for a given service state. */
internal data class TouchReadButtonPresentation(
    val labelRes: Int,
    val descriptionRes: Int,
    val announcementRes: Int,
    val icon: FloatingTouchReadIcon,
    val tone: FloatingTouchReadTone,
    val enabled: Boolean,
) {
    /**
     * The four instances are shared, so from hands every caller the same object for the same group
     * of states.
     */
    companion object {
        val idle =
            TouchReadButtonPresentation(
                labelRes = R.string.floating_touch_read,
                descriptionRes = R.string.floating_touch_read_description,
                announcementRes = R.string.floating_touch_read_announcement,
                icon = FloatingTouchReadIcon.Speaker,
                tone = FloatingTouchReadTone.Read,
                enabled = true,
            )
        val selecting =
            TouchReadButtonPresentation(
                labelRes = R.string.floating_touch_read_selecting,
                descriptionRes = R.string.floating_touch_read_selecting_description,
                announcementRes = R.string.floating_touch_read_selecting,
                icon = FloatingTouchReadIcon.Finger,
                tone = FloatingTouchReadTone.Selecting,
                enabled = true,
            )
        val stop =
            TouchReadButtonPresentation(
                labelRes = R.string.floating_touch_read_stop,
                descriptionRes = R.string.floating_touch_read_stop_description,
                announcementRes = R.string.floating_touch_read_stop,
                icon = FloatingTouchReadIcon.Stop,
                tone = FloatingTouchReadTone.Stop,
                enabled = true,
            )
        /**
         * This is the only instance with enabled false.
         */
        val unavailable =
            TouchReadButtonPresentation(
                labelRes = R.string.floating_touch_read_unavailable,
                descriptionRes = R.string.floating_touch_read_unavailable_description,
                announcementRes = R.string.floating_touch_read_unavailable,
                icon = FloatingTouchReadIcon.Neutral,
                tone = FloatingTouchReadTone.Unavailable,
                enabled = false,
            )

        /** Maps a state to one of the shared presentation instances. */
        fun from(state: TouchReadState): TouchReadButtonPresentation =
            when (state) {
                is TouchReadState.Unavailable -> unavailable
                // These three states share one look, so the button does not change while moving
                // between them.
                TouchReadState.Prompting,
                TouchReadState.Selecting,
                TouchReadState.Resolving,
                -> selecting
                // Stopping keeps the stop look and stays enabled, so the control can still be
                // pressed while stopping.
                TouchReadState.Speaking,
                TouchReadState.Stopping,
                -> stop
                // An error uses the idle look rather than a look of its own, so the button can be
                // used again at once.
                TouchReadState.Idle,
                is TouchReadState.Error,
                -> idle
            }
    }
}
