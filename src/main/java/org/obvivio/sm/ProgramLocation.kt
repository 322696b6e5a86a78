/*
 * Immutable record of a location, its status and usage flags, and its batches.
 */
package org.obvivio.sm

data class ProgramLocation(
    val id: Int,
    val name: String,
    val address: String,
    val district: String,
    val status: String,
    val createdOn: String,
    val used: Boolean,
    val canDelete: Boolean,
    val batches: List<LocationBatch>,
)
