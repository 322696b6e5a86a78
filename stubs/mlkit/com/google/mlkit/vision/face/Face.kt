// Stand-in for ML Kit face detection (com.google.mlkit:face-detection), which no registry here
// serves: only the members the app calls. See FaceDetection.kt.
package com.google.mlkit.vision.face

import android.graphics.Rect

/** One detected face: where it is, its tracking id and how open each eye is (0..1), when known. */
class Face(
    val boundingBox: Rect,
    val trackingId: Int?,
    val leftEyeOpenProbability: Float?,
    val rightEyeOpenProbability: Float?,
)
