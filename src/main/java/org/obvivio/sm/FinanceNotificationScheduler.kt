/*
 * Registers FinanceNotificationWorker to run about every 15 minutes, the shortest period
 * WorkManager allows, only while a network connection is available.
 */
package org.obvivio.sm

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object FinanceNotificationScheduler {
    private const val UNIQUE_WORK = "finance_notification_sync"

    fun schedule(context: Context) {
        val request = PeriodicWorkRequestBuilder<FinanceNotificationWorker>(15, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()

        // UPDATE keeps an already queued job and its timing but applies this request's settings,
        // so calling schedule again does not reset the period.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            UNIQUE_WORK,
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
    }
}
