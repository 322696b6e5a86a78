/*
 * Sets local alarms that remind about upcoming classes, one the evening before and three on the
 * class morning, each delivered as a broadcast to ClassReminderReceiver. schedule filters the
 * classes, works out trigger times in the device's time zone and passes each one to scheduleAlarm,
 * which packs the class into Intent extras under an id from reminderId. A preferences flag keyed
 * by boot count and class stops repeat calls from registering the same class again until the next
 * restart.
 */
package org.obvivio.sm

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat
import java.time.LocalDate
import java.time.ZoneId

object ClassReminderScheduler {
    private const val CHANNEL_ID = "class_reminders_v2"
    private const val REMINDER_COUNT = 3
    private const val REMINDER_INTERVAL_MS = 30 * 60 * 1000L
    private const val TOMORROW_REMINDER_SEQUENCE = 3

    fun schedule(context: Context, classes: List<SmClass>) {
        // On Android 13 and later nothing is scheduled without POST_NOTIFICATIONS, and no flag is
        // written, so a call after the grant still schedules every class.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        createChannel(context)
        val alarmManager = context.getSystemService(AlarmManager::class.java)
        val prefs = context.getSharedPreferences("sm_class_reminders", Context.MODE_PRIVATE)
        val bootCount = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, 0)
        // Classes that are paid-locked or whose status is Completed or Running, in any letter
        // case, get no reminders.
        classes.filterNot { it.paidLocked || it.status.equals("Completed", ignoreCase = true) || it.status.equals("Running", ignoreCase = true) }.forEach { item ->
            // Marks a class whose reminders were already registered since the last boot, so they
            // are not set twice. A restart clears every alarm; the boot count in the key sets them again.
            val scheduledKey = "scheduled_v2_${bootCount}_${item.date}_${item.batchId}_${item.day}"
            if (prefs.getBoolean(scheduledKey, false)) return@forEach
            // A date that doesn't parse as ISO yyyy-MM-dd skips only this class.
            val date = try { LocalDate.parse(item.date) } catch (_: Exception) { return@forEach }
            val todayBaseMillis = date.atTime(6, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            var scheduledAny = false

            // The evening-before reminder at 21:00 uses slot 3, one past the morning slots 0 to 2,
            // so its id stays apart from theirs.
            val tomorrowMillis = date.minusDays(1).atTime(21, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            if (tomorrowMillis > System.currentTimeMillis()) {
                scheduleAlarm(context, alarmManager!!, item, tomorrowMillis, TOMORROW_REMINDER_SEQUENCE, "Tomorrow")
                scheduledAny = true
            }

            for (sequence in 0 until REMINDER_COUNT) {
                // Morning slots fall at 06:00, 06:30 and 07:00, which are 1,800,000 ms apart. A
                // slot already past is skipped, so a call at 06:45 sets only 07:00.
                val triggerAt = todayBaseMillis + (sequence * REMINDER_INTERVAL_MS)
                if (triggerAt <= System.currentTimeMillis()) continue
                scheduleAlarm(context, alarmManager!!, item, triggerAt, sequence, "Today")
                scheduledAny = true
            }
            // The flag is written only when some alarm was set, so a class whose times have all
            // passed is checked again on later calls.
            if (scheduledAny) prefs.edit().putBoolean(scheduledKey, true).apply()
        }
    }

    private fun scheduleAlarm(context: Context, alarmManager: AlarmManager, item: SmClass, triggerAt: Long, sequence: Int, reminderKind: String) {
        val id = reminderId(item.batchId, item.day, sequence)
        val intent = Intent(context, ClassReminderReceiver::class.java)
            .putExtra("notificationId", id)
            .putExtra("batchId", item.batchId)
            .putExtra("day", item.day)
            .putExtra("batchName", item.batchName)
            .putExtra("programmeName", item.programmeName)
            .putExtra("centreName", item.centreName)
            .putExtra("classDate", item.date)
            .putExtra("reminderKind", reminderKind)
            .putExtra("reminderSequence", sequence)
        // The same request code and intent yield the same PendingIntent, so FLAG_UPDATE_CURRENT
        // refreshes its extras and the new alarm replaces the earlier one.
        val pending = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // This fires on wall-clock time even in Doze, though the system may deliver it late.
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending)
    }

    fun createChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Class reminders",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Today and tomorrow class reminders for Shramik Mitras"
            enableVibration(true)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            setShowBadge(true)
        }
        manager.createNotificationChannel(channel)
    }

    fun channelId(): String = CHANNEL_ID

    // Packs batch, day and reminder slot into one request/notification id
    private fun reminderId(batchId: Int, day: Int, sequence: Int): Int {
        // Example: batch 42, day 5, slot 3 gives 42,000 + 50 + 3 = 42,053.
        return ((batchId * 1000L + day * 10L + sequence) % Int.MAX_VALUE).toInt()
    }
}
