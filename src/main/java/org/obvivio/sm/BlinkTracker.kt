/*
 * Checks for a live blink by following, for each face, an eyes-open, then closed, then open
 * sequence across successive camera frames. Each update call takes one frame's faces, and progress
 * lives in a map keyed by tracking id. The map is wiped whenever the face count differs from the
 * required count, so the sequence restarts. Verification succeeds once every face in view has
 * finished its sequence.
 */
package org.obvivio.sm

import com.google.mlkit.vision.face.Face

data class BlinkResult(val complete: Boolean, val message: String)

class BlinkTracker(private val required: Int) {
    private data class State(var openSeen: Boolean = false, var closedSeen: Boolean = false, var complete: Boolean = false)
    private val states = mutableMapOf<Int, State>()

    fun reset() = states.clear()

    fun update(faces: List<Face>): BlinkResult {
        if (faces.size != required) {
            states.clear()
            return BlinkResult(
                false,
                if (required == 2) "Keep exactly two persons (Shramik Mitra and EO) fully visible."
                else "Keep exactly one person (Shramik Mitra) fully visible."
            )
        }
        val ordered = faces.sortedBy { it.boundingBox.centerX() }
        val activeIds = mutableSetOf<Int>()
        ordered.forEachIndexed { index, face ->
            // Faces without a tracking id are keyed by their left-to-right position
            val id = face.trackingId ?: -(index + 1)
            activeIds.add(id)
            val state = states.getOrPut(id) { State() }
            val left = face.leftEyeOpenProbability ?: -1f
            val right = face.rightEyeOpenProbability ?: -1f
            // Probabilities between 0.25 and 0.65 count as neither open nor closed. A missing
            // probability becomes -1 and fails both tests.
            val open = left >= 0.65f && right >= 0.65f
            val closed = left in 0f..0.25f && right in 0f..0.25f
            // Open is recorded only before any closure, which enforces the order. For example,
            // open, closed, open completes the sequence, but closed then open does not.
            if (open && !state.closedSeen) state.openSeen = true
            if (state.openSeen && closed) state.closedSeen = true
            if (state.closedSeen && open) state.complete = true
        }
        /**
         * Drops the state of faces that left the frame, so stale completions are not counted.
         */
        states.keys.retainAll(activeIds)
        val complete = states.values.count { it.complete }
        val message = if (required == 2) "Both persons detected. Each person should blink once. $complete of 2 verified."
        else "Face detected. Look at the camera and blink once."
        return BlinkResult(complete == required, message)
    }
}
