// Stand-in for ML Kit face detection (com.google.mlkit:face-detection), which no registry here
// serves. A face model is not rebuilt here: this detector finds no face in any frame, so the live
// selfie check never passes with it. InputImage and Task are the real, served classes.
package com.google.mlkit.vision.face

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable

object FaceDetection {
    fun getClient(options: FaceDetectorOptions): FaceDetector = FaceDetector(options)
}

class FaceDetector internal constructor(val options: FaceDetectorOptions) : Closeable {
    private var closed = false

    fun process(image: InputImage): Task<List<Face>> =
        if (closed) Tasks.forException(IllegalStateException("Detector is closed."))
        else Tasks.forResult(emptyList())

    override fun close() {
        closed = true
    }
}
