/*
 * Carries one batch's summary (names, participant and registration counts, lock flag, status,
 * class tallies) together with its SmClass entries.
 */
package org.obvivio.sm

data class SmBatchGroup(
    val batchId: Int,
    val batchName: String,
    val programmeName: String,
    val centreName: String,
    val participantCount: Int,
    val registrationCount: Int,
    val paidLocked: Boolean,
    val overallStatus: String,
    val totalClasses: Int,
    val completedClasses: Int,
    val runningClasses: Int,
    val classes: List<SmClass>
)
