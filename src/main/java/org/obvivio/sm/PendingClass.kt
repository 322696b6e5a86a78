/*
 * Immutable record of a class, keyed by batch and day, with deadline details.
 */
package org.obvivio.sm

data class PendingClass(
    val batchId: Int,
    val day: Int,
    val batchName: String,
    val programmeName: String,
    val centreName: String,
    val classDate: String,
    val deadline: String,
    val daysRemaining: Int,
    val blockers: String,
)
