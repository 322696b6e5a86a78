package org.obvivio.sm

/**
 * A location fix with its accuracy in metres and the address found for it.
 */
data class GeoFix(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float,
    val address: String,
    val village: String,
    val parish: String,
    val district: String,
)
