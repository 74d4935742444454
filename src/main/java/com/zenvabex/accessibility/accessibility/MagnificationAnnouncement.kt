/*
 * Result events announced after a confirmed magnification change, each carrying the confirmed
 * snapshot: a scale change, an undo or a reset.
 */
package com.zenvabex.accessibility.accessibility

sealed interface MagnificationAnnouncement {
    val actual: MagnificationSnapshot

    data class ScaleChanged(override val actual: MagnificationSnapshot) : MagnificationAnnouncement
    data class Undone(override val actual: MagnificationSnapshot) : MagnificationAnnouncement
    data class Reset(override val actual: MagnificationSnapshot) : MagnificationAnnouncement
}
