/*
 * Covers the notification paths. It checks the notifications screen, which shows finance items
 * next to saved class reminders, and FinanceNotificationWorker posting each new finance item once.
 * It checks ClassReminderScheduler alarms, whose receiver either posts a notification or shows the
 * reminder in the open app, and which classes the scheduler skips. It also checks that a class is
 * not scheduled twice until the boot count changes, and ExitPendingClassWorker posting
 * running-class notices after the app leaves the foreground. Notifications and alarms are read
 * through Robolectric shadows of the system services.
 */
package org.obvivio.sm

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.provider.Settings
import androidx.lifecycle.Lifecycle
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class NotificationTest : AppTest() {
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private fun titles() = notifications.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }
    /**
     * Builds a day-3 class for the batch, dated daysAhead days from today; status and paidLocked
     * can be changed, and the other arguments stay fixed.
     */
    private fun upcoming(batchId: Int, daysAhead: Long, status: String = "Scheduled", paidLocked: Boolean = false) =
        SmClass(batchId, 3, "PN-$batchId", "Digital Literacy", "Community Hall Aundh", LocalDate.now().plusDays(daysAhead).toString(), status, false, false, paidLocked, "", "")

    private fun fireFirstAlarm() {
        // Fires only the first scheduled alarm, then runs the main looper so the receiver's work
        // is done before the assertions.
        alarms.fireAlarm(alarms.scheduledAlarms.first())
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun screenListsFinanceItemsAndSavedReminders() {
        store.saveClassReminder(SmNotification("class:101:3", "Class", "Class scheduled tomorrow: PN-101", "Digital Literacy • Day 3", "17-12-2026 09:00 PM", "Tomorrow"))
        unlocked()
        click("Notifications")
        waitText("Honorarium approved")
        waitText("Class scheduled tomorrow: PN-101")
    }

    @Test
    fun financeWorkerPostsNewItemsOnce() {
        enroll()
        grant()
        val worker = TestListenableWorkerBuilder<FinanceNotificationWorker>(app).build()
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        assertEquals(setOf("Honorarium approved", "Claim returned"), titles().toSet())
        app.getSystemService(NotificationManager::class.java).cancelAll()
        // After the notifications are cleared, a second run finds the same items and is expected
        // to post none.
        runBlocking { TestListenableWorkerBuilder<FinanceNotificationWorker>(app).build().doWork() }
        assertEquals(emptyList<String>(), titles())
    }

    @Test
    fun alarmFiresReceiverWhichNotifies() {
        grant()
        ClassReminderScheduler.schedule(app, listOf(upcoming(101, 2)))
        fireFirstAlarm()
        assertEquals(listOf("Class scheduled tomorrow: PN-101"), titles())
        // Firing the alarm also saves the reminder in the store, where it becomes the only saved
        // one.
        assertEquals("Class scheduled tomorrow: PN-101", store.classReminders().single().title)
    }

    @Test
    fun alarmWhileAppIsOpenShowsReminderInApp() {
        grant()
        unlocked()
        ClassReminderScheduler.schedule(app, listOf(upcoming(101, 2)))
        fireFirstAlarm()
        waitText("Class scheduled tomorrow: PN-101")
        click("Open class")
        waitText("PN-101 • Day 3")
        // With the app open, the reminder shows in the UI and no system notification is posted.
        assertEquals(emptyList<String>(), titles())
    }

    @Test
    fun schedulerSkipsPastDoneLockedAndScheduledClassesUntilRestart() {
        grant()
        // A past class, a Completed one, a lowercase running one and a paid-locked one all get no
        // alarm.
        ClassReminderScheduler.schedule(app, listOf(upcoming(1, -1), upcoming(2, 3, "Completed"), upcoming(3, 3, "running"), upcoming(4, 3, paidLocked = true)))
        assertEquals(0, alarms.scheduledAlarms.size)
        ClassReminderScheduler.schedule(app, listOf(upcoming(5, 3)))
        // A single eligible class three days ahead gets four alarms.
        assertEquals(4, alarms.scheduledAlarms.size)
        alarms.scheduledAlarms.forEach { app.getSystemService(AlarmManager::class.java).cancel(it.operation!!) }
        // Even with every alarm cancelled, scheduling the same class again adds none within the
        // same boot.
        ClassReminderScheduler.schedule(app, listOf(upcoming(5, 3)))
        assertEquals(0, alarms.scheduledAlarms.size)
        // A new BOOT_COUNT counts as a restart, so the class is scheduled again with four alarms.
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 2)
        ClassReminderScheduler.schedule(app, listOf(upcoming(5, 3)))
        assertEquals(4, alarms.scheduledAlarms.size)
    }

    @Test
    fun leavingAppRunsPendingClassWorker() {
        grant()
        unlocked()
        // Dropping the activity to CREATED takes it out of the foreground, and the test expects
        // unique exit work to be queued by name.
        scenario!!.moveToState(Lifecycle.State.CREATED)
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("exit_pending_class_reminder").get().single()
        // Under the test driver, the work waits until its constraints are reported as met.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        compose.waitUntil(15_000) { titles().isNotEmpty() }
        assertEquals(listOf("Running Class – Day 2 • PN-102"), titles())
        val fix = GeoFix(18.5590, 73.8077, 5f, "", "", "", "")
        // Starting class 101 adds a second running-class notice; once it is ended, only PN-102's
        // notice remains.
        api.startClass(101, 2, fix, StartSelfieEvidence("data:image/jpeg;base64,AAAA", 1, true, UUID.randomUUID().toString()))
        runBlocking { TestListenableWorkerBuilder<ExitPendingClassWorker>(app).build().doWork() }
        assertEquals(2, titles().size)
        api.endClass(101, 2, fix, "signed", "")
        runBlocking { TestListenableWorkerBuilder<ExitPendingClassWorker>(app).build().doWork() }
        assertEquals(listOf("Running Class – Day 2 • PN-102"), titles())
        // getForegroundInfo is called directly to check the notification the worker shows while it
        // runs in the foreground.
        val foreground = runBlocking { TestListenableWorkerBuilder<ExitPendingClassWorker>(app).build().getForegroundInfo() }
        assertEquals("Checking pending classes", foreground.notification.extras.getString(Notification.EXTRA_TITLE))
    }
}
