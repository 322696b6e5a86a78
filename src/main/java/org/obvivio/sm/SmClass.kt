/*
 * Describes one class session of a batch, keyed by batch id and day, with its status, start and
 * end permissions, and blockers and hints as text.
 */
package org.obvivio.sm

/**
 * Properties after hint have defaults, so callers may omit them; a start selfie defaults to not
 * required, with one face.
 */
data class SmClass(
    val batchId: Int,
    val day: Int,
    val batchName: String,
    val programmeName: String,
    val centreName: String,
    val date: String,
    val status: String,
    val canStart: Boolean,
    val canEnd: Boolean,
    val paidLocked: Boolean,
    val blockers: String,
    val hint: String,
    val participantCount: Int = 0,
    val registrationCount: Int = 0,
    val daysFromToday: Int = 0,
    val startSelfieRequired: Boolean = false,
    val requiredStartSelfieFaceCount: Int = 1,
    val twoStageClosure: Boolean = false,
    val venueClosed: Boolean = false,
    val canCompleteBatch: Boolean = false,
    val completionBlocker: String = ""
)
