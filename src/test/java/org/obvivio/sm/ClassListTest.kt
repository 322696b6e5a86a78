package org.obvivio.sm

import android.app.AlarmManager
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** In a JVM of its own: after several other app runs in one JVM, Compose here never went idle. */
class ClassListTest : AppTest() {
    @Test
    fun todayAndUpcomingClassesListedAndReminded() {
        grant()
        unlocked()
        click("Today's classes")
        waitText("PN-101 • Day 2")
        waitText("Start the class at the venue with a live selfie.")
        waitText("Participants 12 of 15 registered")
        click("Back")
        click("Upcoming classes")
        waitText("PN-101 • Day 3")
        waitText("Blocked: Batch is paid-locked.")
        assertTrue(shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.isNotEmpty())
    }
}
