/*
 * Pairs a reminder notification with the batch id and day it concerns.
 */
package org.obvivio.sm

data class ClassReminderEvent(
    val notification: SmNotification,
    val batchId: Int,
    val day: Int
)
