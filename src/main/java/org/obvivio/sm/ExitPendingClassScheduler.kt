/*
 * Queues a single background run of ExitPendingClassWorker that waits for a network connection and
 * asks to run expedited. It falls back to ordinary work when the expedited quota is used up.
 */
package org.obvivio.sm

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager

object ExitPendingClassScheduler {
    private const val UNIQUE_WORK = "exit_pending_class_reminder"

    fun schedule(context: Context) {
        val request = OneTimeWorkRequestBuilder<ExitPendingClassWorker>()
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .build()

        // REPLACE cancels any queued or running copy under this name, so repeated calls leave one
        // run.
        WorkManager.getInstance(context).enqueueUniqueWork(
            UNIQUE_WORK,
            ExistingWorkPolicy.REPLACE,
            request
        )
    }
}
