package org.obvivio.sm

/**
 * The verified live selfie sent with a class start.
 */
data class StartSelfieEvidence(
    val jpegDataUrl: String,
    val detectedFaceCount: Int,
    val blinkVerified: Boolean,
    val captureNonce: String,
)
