/*
 * Feeds BlinkTracker frames of faces, each built with a tracking id and one eye value passed
 * twice, and checks when a blink counts. A blink counts only as open, then closed, then open for
 * each expected face. Progress is lost when the face count is wrong or a tracked face leaves, and
 * with two faces each one must blink on its own.
 */
package org.obvivio.sm

import android.graphics.Rect
import com.google.mlkit.vision.face.Face
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BlinkTrackerTest {
    /**
     * Each face is a 100-pixel square moved right by left, so two faces in one frame do not
     * overlap.
     */
    private fun face(id: Int?, eyes: Float, left: Int = 0) = Face(Rect(left, 0, left + 100, 100), id, eyes, eyes)

    @Test
    fun openClosedOpenCompletesOneFace() {
        val tracker = BlinkTracker(1)
        assertFalse(tracker.update(listOf(face(1, 0.9f))).complete)
        assertFalse(tracker.update(listOf(face(1, 0.1f))).complete)
        assertTrue(tracker.update(listOf(face(1, 0.9f))).complete)
    }

    @Test
    fun closedBeforeOpenDoesNotCount() {
        val tracker = BlinkTracker(1)
        // A closed frame seen first does not start a blink, so the open frame after it only begins
        // the sequence.
        tracker.update(listOf(face(1, 0.1f)))
        assertFalse(tracker.update(listOf(face(1, 0.9f))).complete)
    }

    @Test
    fun wrongFaceCountDropsProgress() {
        val tracker = BlinkTracker(1)
        tracker.update(listOf(face(1, 0.9f)))
        tracker.update(listOf(face(1, 0.1f)))
        // Two faces where one is expected gives the warning, and face 1's open-closed history is
        // cleared, so its next open frame does not finish a blink.
        val result = tracker.update(listOf(face(1, 0.9f), face(2, 0.9f, 200)))
        assertEquals("Keep exactly one person (Shramik Mitra) fully visible.", result.message)
        assertFalse(tracker.update(listOf(face(1, 0.9f))).complete)
    }

    @Test
    fun faceThatLeavesLosesItsProgress() {
        val tracker = BlinkTracker(1)
        tracker.update(listOf(face(1, 0.9f)))
        tracker.update(listOf(face(1, 0.1f)))
        // Face 2 taking face 1's place clears face 1's history, so when face 1 returns it needs a
        // full blink again.
        tracker.update(listOf(face(2, 0.9f)))
        assertFalse(tracker.update(listOf(face(1, 0.9f))).complete)
    }

    @Test
    fun twoFacesMustEachBlink() {
        val tracker = BlinkTracker(2)
        tracker.update(listOf(face(1, 0.9f), face(2, 0.9f, 200)))
        tracker.update(listOf(face(1, 0.1f), face(2, 0.9f, 200)))
        val one = tracker.update(listOf(face(1, 0.9f), face(2, 0.9f, 200)))
        assertFalse(one.complete)
        // Only face 1 has blinked so far, so the message counts 1 of the 2 expected faces.
        assertTrue(one.message.endsWith("1 of 2 verified."))
        tracker.update(listOf(face(1, 0.9f), face(2, 0.1f, 200)))
        assertTrue(tracker.update(listOf(face(1, 0.9f), face(2, 0.9f, 200))).complete)
    }
}
