/*
 * Exercises starting, closing and overriding classes against the stub server. Some tests go
 * through the UI; others call startClassAction, endClassSave and the override requests directly,
 * with callbacks that record what they get. atVenue and farAway put the GPS fix at two points
 * several kilometres apart, and the tests expect the first to be accepted and the second to need
 * an override.
 */
package org.obvivio.sm

import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ClassTest : AppTest() {
    /**
     * Each call claims one face with a verified blink and carries a new random capture nonce.
     */
    private fun evidence() = StartSelfieEvidence("data:image/jpeg;base64,AAAA", 1, true, UUID.randomUUID().toString())
    private fun todayClass(batchId: Int) = api.todayClasses().first { it.batchId == batchId }
    private fun atVenue() = gpsAt(18.5590, 73.8077)
    private fun farAway() = gpsAt(18.6000, 73.8000)

    /**
     * Runs startClassAction to completion and returns what its first three callbacks passed, in
     * order. Values from the third are tagged url:, the fourth callback is ignored, and kept
     * receives any fix held back for an override.
     */
    private fun start(item: SmClass, kept: androidx.compose.runtime.MutableState<GeoFix?> = mutableStateOf(null)): List<Any> {
        val seen = mutableListOf<Any>()
        runBlocking { startClassAction(item, { seen += it }, { seen += it }, { seen += "url:$it" }, {}, LocationTools(app), api, evidence(), kept) }
        return seen
    }

    @Test
    fun overviewReloadsForChosenYearAndOpensWebsite() {
        unlocked()
        click("Class overview")
        waitText("PN-101 • Digital Literacy")
        val today = LocalDate.now()
        // The label is the year range before the current April-based one; for example, a start of
        // 2024 gives 2024-25, using 2025 % 100.
        val start = if (today.monthValue >= 4) today.year - 1 else today.year - 2
        click("$start-${(start + 1) % 100}")
        waitText("PN-090 • Digital Literacy")
        waitText("2 of 2 completed, 0 running")
        click("Manage PN-090 on the website")
        assertTrue(openedUrl().contains("/site/manage-class?batchId=90"))
    }

    @Test
    fun startWithEvidenceRunsClassAndOpensItsPage() {
        enroll()
        atVenue()
        val seen = start(todayClass(101))
        // The first recorded value is the class as updated after starting.
        assertEquals("Running", (seen.first() as SmClass).status)
        assertTrue(seen.any { it.toString().startsWith("url:") && it.toString().contains("batchId=101") })
    }

    @Test
    fun startOutsideToleranceKeepsFixForOverride() {
        enroll()
        farAway()
        val kept = mutableStateOf<GeoFix?>(null)
        val seen = start(todayClass(101), kept)
        // Far from the venue the flow ends with a message and leaves the fix in kept, which the
        // override request then uses.
        assertTrue(seen.last().toString().startsWith("You are"))
        runBlocking { requestLocationOverride({}, {}, api, todayClass(101), kept.value!!, kept) }
        // The stub records each override as kind, batch and day, and a successful request empties
        // kept.
        assertEquals(listOf("start:101:2"), server.overrideRequests)
        assertNull(kept.value)
    }

    @Test
    fun failedRefreshAfterStartLeavesClassRunning() {
        enroll()
        atVenue()
        val item = todayClass(101)
        // The stub fails class_details, so the reload after starting breaks; the class passed back
        // must still read Running and no longer be startable.
        server.failing += "class_details"
        val updated = start(item).first() as SmClass
        assertEquals("Running", updated.status)
        assertFalse(updated.canStart)
    }

    @Test
    fun twoStageCloseAtVenueThenCompleteBatch() {
        atVenue()
        unlocked()
        click("Today's classes")
        click("PN-102 • Day 2")
        // A swipe across the signature area draws a stroke before the venue close is sent.
        compose.onNodeWithTag("signature").performScrollTo().performTouchInput { swipe(Offset(20f, 20f), Offset(300f, 120f)) }
        click("Close class at venue")
        waitText("Day 2 closed at the venue.")
        // Closed appears inside a longer line, so it is matched as a substring.
        waitText("• Closed", substring = true)
        click("Complete batch")
        waitText("Batch PN-102 completed.")
    }

    @Test
    fun endOutsideToleranceSendsEndOverride() {
        enroll()
        farAway()
        val kept = mutableStateOf<GeoFix?>(null)
        val requested = mutableStateOf(false)
        runBlocking {
            // endClassSave with the far fix leaves it in kept, and requestEndOverride sends that
            // fix and sets requested.
            endClassSave(todayClass(102), {}, {}, {}, LocationTools(app), api, "signed", mutableStateOf(""), kept)
            requestEndOverride({}, {}, api, todayClass(102), kept.value!!, requested)
        }
        assertTrue(requested.value)
        assertEquals(listOf("end:102:2"), server.overrideRequests)
    }

    @Test
    fun linkOpensClassAndClassManagement() {
        // A deep link to batch 101, day 3, opens that class after unlocking, so unlocked waits for
        // its title instead of the welcome text.
        unlocked(Intent(Intent.ACTION_VIEW, Uri.parse("obvivio-sm://start-class?batchId=101&day=3"), app, MainActivity::class.java), "PN-101 • Day 3")
        waitText("Batch completion: 2 of 3 classes are not closed yet.")
        click("Go to Class Management")
        assertTrue(openedUrl().contains("/site/manage-class?batchId=101"))
    }
}
