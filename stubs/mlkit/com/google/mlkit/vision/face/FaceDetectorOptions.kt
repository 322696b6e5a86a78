// Stand-in for ML Kit face detection (com.google.mlkit:face-detection): only the members the app
// calls. See FaceDetection.kt.
package com.google.mlkit.vision.face

class FaceDetectorOptions private constructor(
    val performanceMode: Int,
    val classificationMode: Int,
    val trackingEnabled: Boolean,
) {
    class Builder {
        private var performanceMode = PERFORMANCE_MODE_FAST
        private var classificationMode = CLASSIFICATION_MODE_NONE
        private var trackingEnabled = false

        fun setPerformanceMode(mode: Int) = apply { performanceMode = mode }
        fun setClassificationMode(mode: Int) = apply { classificationMode = mode }
        /**
         * This stub only stores the flag. In ML Kit, the flag makes the detector give faces
         * tracking ids across frames, but this stub's detector never returns any faces.
         */
        fun enableTracking() = apply { trackingEnabled = true }
        fun build() = FaceDetectorOptions(performanceMode, classificationMode, trackingEnabled)
    }

    companion object {
        const val PERFORMANCE_MODE_FAST = 1
        const val PERFORMANCE_MODE_ACCURATE = 2
        const val CLASSIFICATION_MODE_NONE = 1
        const val CLASSIFICATION_MODE_ALL = 2
    }
}
