/*
 * Handles a class reminder broadcast by reading batch and class details from the intent extras,
 * building a title and message, and saving the reminder to SecureStore. If MainActivity reports
 * being in the foreground, it forwards the reminder as an in-app broadcast limited to this package
 * and stops there. Otherwise it posts a high-priority system notification, and tapping it opens a
 * start-class deep link for the batch and day.
 */
package org.obvivio.sm

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

class ClassReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // On API 33 and later without POST_NOTIFICATIONS, the reminder is neither saved nor shown,
        // because this return comes before the store write.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        // Makes sure the notification channel exists before a notification is built against it
        // below.
        ClassReminderScheduler.createChannel(context)

        val batchId = intent.getIntExtra("batchId", 0)
        val day = intent.getIntExtra("day", 0)
        // Defaults to the batch id and serves as both the notification id and the PendingIntent
        // request code. Reminders that share it replace each other.
        val notificationId = intent.getIntExtra("notificationId", batchId)
        val batchName = intent.getStringExtra("batchName").orEmpty()
        val programmeName = intent.getStringExtra("programmeName").orEmpty()
        val centreName = intent.getStringExtra("centreName").orEmpty()
        val classDate = intent.getStringExtra("classDate").orEmpty()
        // A missing or blank kind counts as Today; only a case-insensitive Tomorrow changes the
        // title.
        val reminderKind = intent.getStringExtra("reminderKind").orEmpty().ifBlank { "Today" }
        val reminderSequence = intent.getIntExtra("reminderSequence", 0)
        val isTomorrow = reminderKind.equals("Tomorrow", ignoreCase = true)
        val title = if (isTomorrow) {
            "Class scheduled tomorrow: $batchName"
        } else {
            "Class scheduled today: $batchName"
        }
        val message = "$programmeName • Day $day at $centreName"
        // Combines batch, day, date, lowercased kind and sequence. For example, batch 7, day 3,
        // Tomorrow, sequence 1 gives class:7:3:<date>:tomorrow:1, which keeps separate reminders
        // for one class distinct.
        val id = "class:$batchId:$day:$classDate:${reminderKind.lowercase()}:$reminderSequence"
        // Day-first date with a 12-hour clock and AM/PM marker.
        val now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd-MM-yyyy hh:mm a"))
        SecureStore(context).saveClassReminder(SmNotification(id, "Class", title, message, now, reminderKind))
        // In the foreground, the running activity receives the reminder through this broadcast and
        // no system notification is posted.
        if (MainActivity.isInForeground()) {
            context.sendBroadcast(
                Intent("org.obvivio.sm.CLASS_REMINDER")
                    .setPackage(context.packageName)
                    .putExtra("id", id)
                    .putExtra("title", title)
                    .putExtra("message", message)
                    .putExtra("date", now)
                    .putExtra("status", reminderKind)
                    .putExtra("batchId", batchId)
                    .putExtra("day", day)
            )
            return
        }
        // NEW_TASK is needed to start an activity from a receiver context. CLEAR_TOP brings an
        // existing MainActivity to the top instead of stacking another one.
        val openApp = Intent(Intent.ACTION_VIEW, Uri.parse("obvivio-sm://start-class?batchId=$batchId&day=$day"), context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // UPDATE_CURRENT replaces the extras of a matching PendingIntent with the same request
        // code. IMMUTABLE stops the intent from being altered by whoever fires it.
        val contentIntent = PendingIntent.getActivity(
            context,
            notificationId,
            openApp,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, ClassReminderScheduler.channelId())
            .setSmallIcon(R.drawable.ic_notification)
            .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.obvivio_logo))
            .setColor(Color.rgb(25, 135, 84))
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .build()
        // Posting again with the same notificationId replaces the earlier notification instead of
        // adding a new one.
        context.getSystemService(NotificationManager::class.java).notify(notificationId, notification)
    }
}
