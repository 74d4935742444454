/*
 * Keeps the current magnification snapshot and a bounded stack of earlier distinct snapshots for
 * stepping back. record pushes the old current only when the new snapshot differs beyond the
 * tolerance. confirmRestore pops the newest earlier snapshot once the platform reports a matching
 * state. checkpoint and recordFrom let a caller return to a saved state and then record from
 * there; when the stack is full, the oldest entry is dropped.
 */
package com.zenvabex.accessibility.accessibility

import kotlin.math.abs

class MagnificationHistory(
    private val tolerance: Float = DEFAULT_TOLERANCE,
    private val capacity: Int = DEFAULT_CAPACITY
) {
    /**
     * The newest entry is at the end, and the stack holds at most capacity entries.
     */
    private val previousSnapshots = ArrayDeque<MagnificationSnapshot>()
    private var currentSnapshot: MagnificationSnapshot? = null

    init {
        require(tolerance.isFinite() && tolerance >= 0f)
        require(capacity > 0)
    }

    /**
     * Holds a copy of the previous list, so later records do not change a saved checkpoint.
     */
    class Checkpoint internal constructor(
        val current: MagnificationSnapshot?,
        internal val previous: List<MagnificationSnapshot>
    )

    fun current(): MagnificationSnapshot? = currentSnapshot

    fun previous(): MagnificationSnapshot? = previousSnapshots.lastOrNull()

    fun checkpoint(): Checkpoint = Checkpoint(currentSnapshot, previousSnapshots.toList())

    fun record(snapshot: MagnificationSnapshot): Boolean {
        if (!isValidActualSnapshot(snapshot)) return false
        val current = currentSnapshot
        // An equivalent snapshot replaces the current one without growing the history, and the
        // method returns false to signal that nothing meaningful changed.
        if (current != null && current.isEquivalentTo(snapshot, tolerance)) {
            currentSnapshot = snapshot
            return false
        }
        if (current != null) pushPrevious(current)
        currentSnapshot = snapshot
        return true
    }

    fun recordFrom(checkpoint: Checkpoint, snapshot: MagnificationSnapshot): Boolean {
        if (!isValidActualSnapshot(snapshot)) return false
        // Restoring first means the new entry builds on the checkpointed history; restore also
        // trims that history to capacity.
        restore(checkpoint)
        return record(snapshot)
    }

    fun confirmRestore(snapshot: MagnificationSnapshot): Boolean {
        if (!isValidActualSnapshot(snapshot)) return false
        val target = previous() ?: return false
        // With tolerance 0.01 and a previous scale of 2.0, a reported 2.005 confirms the restore
        // and 2.02 does not.
        if (!target.isEquivalentTo(snapshot, tolerance)) return false
        previousSnapshots.removeLast()
        currentSnapshot = snapshot
        return true
    }

    fun clear() {
        currentSnapshot = null
        previousSnapshots.clear()
    }

    private fun restore(checkpoint: Checkpoint) {
        currentSnapshot = checkpoint.current
        previousSnapshots.clear()
        checkpoint.previous.takeLast(capacity).forEach(previousSnapshots::addLast)
    }

    private fun pushPrevious(snapshot: MagnificationSnapshot) {
        // Skips the push when the newest entry is already equivalent, so consecutive duplicates
        // never pile up.
        previousSnapshots.lastOrNull()?.let { newest ->
            if (newest.isEquivalentTo(snapshot, tolerance)) return
        }
        // With capacity 5, the sixth push evicts the oldest entry.
        if (previousSnapshots.size == capacity) previousSnapshots.removeFirst()
        previousSnapshots.addLast(snapshot)
    }

    private fun isValidActualSnapshot(snapshot: MagnificationSnapshot): Boolean =
        snapshot.scale.isFinite() &&
            snapshot.scale >= 1f &&
            snapshot.hasValidCenterRepresentation

    private fun MagnificationSnapshot.isEquivalentTo(
        other: MagnificationSnapshot,
        tolerance: Float
    ): Boolean = magnified == other.magnified &&
        abs(scale - other.scale) <= tolerance &&
        centerX.coordinateEquals(other.centerX, tolerance) &&
        centerY.coordinateEquals(other.centerY, tolerance)

    /**
     * Two NaN centers count as equal, so two unknown-center snapshots match; a finite value never
     * matches NaN.
     */
    private fun Float.coordinateEquals(other: Float, tolerance: Float): Boolean =
        (isNaN() && other.isNaN()) || (isFinite() && other.isFinite() && abs(this - other) <= tolerance)

    private companion object {
        const val DEFAULT_TOLERANCE = 0.01f
        const val DEFAULT_CAPACITY = 5
    }
}
