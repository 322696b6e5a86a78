package org.obvivio.sm

/**
 * A batch that uses a program location.
 */
data class LocationBatch(
    val batchId: Int,
    val batchName: String,
    val programmeName: String,
    val status: String,
    val dateFrom: String,
    val dateTo: String,
)
