/*
 * Fetches the classes still pending completion in the background, posts one high-priority
 * notification per class and saves a matching entry through SecureStore. doWork compares the ids
 * it posted last time, kept as a preference set, with the current ids, cancels those that vanished
 * and then stores the new set. showPendingClassNotification builds each notification with a deep
 * link into MainActivity, and pendingMessage supplies the text shared by the notification and the
 * saved entry. Any failure returns retry, so WorkManager runs the work again later.
 */
package org.obvivio.sm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

class ExitPendingClassWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val store = SecureStore(applicationContext)
        // Without a token, or while MainActivity is in front, the run ends as success and is not
        // retried.
        if (!store.hasToken() || MainActivity.isInForeground()) return Result.success()

        return try {
            val items = ApiClient(store).pendingClasses()
            val manager = applicationContext.getSystemService(NotificationManager::class.java)
            val prefs = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Ids are kept as strings because preferences store string sets, and entries that
            // don't parse as Int are dropped.
            val previousIds = prefs.getStringSet("active_ids", emptySet())
                .orEmpty()
                .mapNotNull { it.toIntOrNull() }
                .toSet()
            val currentIds = items.map { notificationId(it.batchId, it.day) }.toSet()

            // Drop notifications for classes that are no longer pending
            (previousIds - currentIds).forEach { staleId ->
                manager.cancel(staleId)
            }

            items.forEach { item ->
                showPendingClassNotification(item)
                // Example: 0 or less gives "Due today", 1 gives "1 day left" and 3 gives "3 days
                // left".
                val remainingLabel = if (item.daysRemaining <= 0) {
                    "Due today"
                } else {
                    "${item.daysRemaining} day${if (item.daysRemaining == 1) "" else "s"} left"
                }
                // The id built from batch and day is the same for a class on every run.
                store.saveClassReminder(
                    SmNotification(
                        id = "pending-class:${item.batchId}:${item.day}",
                        type = "Class",
                        title = "Running Class – Day ${item.day} • ${item.batchName}",
                        message = pendingMessage(item),
                        date = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd-MM-yyyy hh:mm a")),
                        status = remainingLabel
                    )
                )
            }

            // The set is written only after every item is handled. If an exception comes first,
            // the old set stays and the next run compares against it.
            prefs.edit()
                .putStringSet("active_ids", currentIds.map { it.toString() }.toSet())
                .apply()
            Result.success()
        } catch (_: Exception) {
            // Network and parsing errors both end here, and WorkManager applies its backoff before
            // the next attempt.
            Result.retry()
        }
    }

    // Expedited work runs as a foreground service before Android 12, which shows this notification.
    override suspend fun getForegroundInfo(): ForegroundInfo {
        val manager = applicationContext.getSystemService(NotificationManager::class.java)
        // Low importance keeps this progress notice quiet.
        manager.createNotificationChannel(NotificationChannel(CHECK_CHANNEL_ID, "Pending class check", NotificationManager.IMPORTANCE_LOW))
        val notification = NotificationCompat.Builder(applicationContext, CHECK_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Checking pending classes")
            .build()
        return ForegroundInfo(CHECK_NOTIFICATION_ID, notification)
    }

    private fun showPendingClassNotification(item: PendingClass) {
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(
                applicationContext,
                android.Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) return

        val manager = applicationContext.getSystemService(NotificationManager::class.java)
        // Creating the channel on each post does not duplicate it, because an existing id is
        // reused.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Pending class completion",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Shown when a running class still needs to be completed"
            enableVibration(true)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            setShowBadge(true)
        }
        manager.createNotificationChannel(channel)

        val notificationId = notificationId(item.batchId, item.day)
        val deepLinkIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("obvivio-sm://start-class?batchId=${item.batchId}&day=${item.day}"),
            applicationContext,
            MainActivity::class.java
        ).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // The per-class request code keeps each class's tap action separate.
        val contentPending = PendingIntent.getActivity(
            applicationContext,
            notificationId,
            deepLinkIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val body = pendingMessage(item)
        // With setOnlyAlertOnce(false), each re-post under the same id sounds and vibrates again,
        // and auto-cancel removes the notification once tapped.
        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setLargeIcon(android.graphics.BitmapFactory.decodeResource(applicationContext.resources, R.drawable.obvivio_logo))
            .setColor(android.graphics.Color.rgb(220, 53, 69))
            .setContentTitle("Running Class – Day ${item.day} • ${item.batchName}")
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setOnlyAlertOnce(false)
            .setAutoCancel(true)
            .setContentIntent(contentPending)
            .build()

        manager.notify(notificationId, notification)
    }

    private fun pendingMessage(item: PendingClass): String {
        val dueText = when {
            // Example: daysRemaining 2 gives "<programme> at <centre> must be completed within 2
            // days."
            item.daysRemaining <= 0 -> "must be completed today"
            item.daysRemaining == 1 -> "must be completed within 1 day"
            else -> "must be completed within ${item.daysRemaining} days"
        }
        return "${item.programmeName} at ${item.centreName} $dueText."
    }

    // Offset keeps these ids apart from the class reminder ids
    private fun notificationId(batchId: Int, day: Int): Int {
        // Example: batch 42, day 5 gives 4,200 + 1,700,000,000 + 5 = 1,700,004,205.
        return ((batchId * 100L + 1_700_000_000L + day) % Int.MAX_VALUE).toInt()
    }

    companion object {
        private const val CHANNEL_ID = "pending_class_exit_v1"
        private const val CHECK_CHANNEL_ID = "pending_class_check_v1"
        // Below the pending-class ids; class reminder ids end in a slot digit of 0 to 3, never 9.
        private const val CHECK_NOTIFICATION_ID = 1_699_999_999
        private const val PREFS_NAME = "sm_pending_class_notifications"
    }
}
