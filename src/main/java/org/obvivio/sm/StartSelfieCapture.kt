/*
 * Shows a mandatory live-selfie card that runs the front camera, checks each frame for faces with
 * ML Kit, and captures the on-screen preview once the blink tracker reports that the required
 * people have blinked. LiveStartSelfieCapture owns the evidence and captured bitmap and passes
 * them to the parent through onEvidenceChanged, while LiveCameraAnalyzer binds the camera, feeds
 * frames to the detector and the BlinkTracker, and calls back on success. prepareSelfie downscales
 * the captured frame and turns it into a JPEG data URL. A retake bumps the attempt counter, which
 * rebuilds every remembered value and restarts the camera session from scratch.
 */
package org.obvivio.sm

import android.graphics.Bitmap
import android.util.Base64
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Hosts the camera analyzer until a capture is verified, then swaps it for the captured image and
 * a Retake button; the parent sees the evidence on success and null on retake.
 */
@Composable
fun LiveStartSelfieCapture(
    requiredFaceCount: Int,
    onEvidenceChanged: (StartSelfieEvidence?) -> Unit,
) {
    // Clamps the count so the text and the analyzer only ever handle one or two faces; for example
    // 0 becomes 1 and 3 becomes 2.
    val safeRequiredFaceCount = requiredFaceCount.coerceIn(1, 2)
    // Keyed on the count, so changing the required count also resets the attempt counter to 0.
    var attempt by remember(safeRequiredFaceCount) { mutableIntStateOf(0) }
    // Keyed on attempt so a retake starts with fresh evidence and bitmap.
    var evidence by remember(safeRequiredFaceCount, attempt) { mutableStateOf<StartSelfieEvidence?>(null) }
    var preparedBitmap by remember(safeRequiredFaceCount, attempt) { mutableStateOf<Bitmap?>(null) }

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                "Mandatory live selfie",
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                if (safeRequiredFaceCount == 2) {
                    "Keep exactly two persons (Shramik Mitra and EO) visible. Both persons must blink once."
                } else {
                    "Keep exactly one person (Shramik Mitra) visible and blink once."
                },
            )

            // Once evidence is set, the analyzer leaves composition, and its DisposableEffect
            // disposal stops the camera and the detector.
            if (evidence == null) {
                LiveCameraAnalyzer(
                    requiredFaceCount = safeRequiredFaceCount,
                    attempt = attempt,
                    onVerified = { bitmap, blinkEvidence ->
                        preparedBitmap = bitmap
                        evidence = blinkEvidence
                        onEvidenceChanged(blinkEvidence)
                    },
                )
            } else {
                // The bitmap is set in the same callback as the evidence, so it is normally
                // present here; let only skips the image if it is null.
                preparedBitmap?.let { selfie ->
                    Image(
                        bitmap = selfie.asImageBitmap(),
                        contentDescription = "Verified live selfie",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .fillMaxWidth()
                            .sizeIn(maxHeight = 360.dp)
                            .background(Color.Black, RoundedCornerShape(10.dp)),
                    )
                }
                Text("Live selfie and blink verified.", color = Color(0xFF146C2E))
                // The click first clears the parent's evidence, then bumps attempt, which
                // re-creates evidence and bitmap as null and so brings the analyzer back.
                OutlinedButton(
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        onEvidenceChanged(null)
                        attempt += 1
                    },
                ) {
                    Text("Retake")
                }
            }
        }
    }
}

@Composable
private fun LiveCameraAnalyzer(
    requiredFaceCount: Int,
    attempt: Int,
    onVerified: (Bitmap, StartSelfieEvidence) -> Unit,
) {
    val context = LocalContext.current
    // The cast throws if LocalContext is not a LifecycleOwner, so this composable must be hosted
    // in a lifecycle-aware context such as an activity.
    val lifecycleOwner = context as LifecycleOwner
    // A fresh PreviewView per attempt, so each retake binds the new camera session to a new view
    // that the AndroidView factory returns.
    val previewView = remember(attempt) {
        PreviewView(context).apply {
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }
    }
    var status by remember(attempt) { mutableStateOf("Starting front camera…") }

    AndroidView(
        factory = { previewView },
        modifier = Modifier
            .fillMaxWidth()
            .sizeIn(minHeight = 260.dp, maxHeight = 390.dp)
            .background(Color.Black, RoundedCornerShape(10.dp)),
    )
    Text(status, style = MaterialTheme.typography.bodyMedium)

    // Restarts the whole camera session when the count or attempt changes; onDispose tears down
    // everything the effect created.
    DisposableEffect(requiredFaceCount, attempt) {
        val analysisExecutor = Executors.newSingleThreadExecutor()
        val mainExecutor = ContextCompat.getMainExecutor(context)
        val detector = FaceDetection.getClient(
            FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                .enableTracking()
                .build(),
        )
        val blinkTracker = BlinkTracker(requiredFaceCount)
        // processing keeps only one frame in the detector at a time, stopped silences callbacks
        // after dispose, and verified makes the capture happen at most once.
        val processing = AtomicBoolean(false)
        val stopped = AtomicBoolean(false)
        val verified = AtomicBoolean(false)
        // Assigned in the provider listener on the main executor and read in onDispose, so both
        // accesses stay on the main thread.
        var cameraProvider: ProcessCameraProvider? = null
        var preview: Preview? = null
        var imageAnalysis: ImageAnalysis? = null
        val providerFuture = ProcessCameraProvider.getInstance(context)

        providerFuture.addListener({
            // Skips binding if the effect was disposed before the provider became available.
            if (stopped.get()) return@addListener
            try {
                val provider = providerFuture.get()
                cameraProvider = provider
                val previewUseCase = Preview.Builder().build().also {
                    it.setSurfaceProvider(previewView.surfaceProvider)
                }
                preview = previewUseCase

                val analysisUseCase = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                analysisUseCase.setAnalyzer(analysisExecutor) { imageProxy ->
                    val mediaImage = imageProxy.image
                    // Frames are closed and dropped when there is no image, capture is done, or
                    // the detector is busy; closing the proxy is what lets KEEP_ONLY_LATEST
                    // deliver the next frame.
                    if (mediaImage == null || verified.get() || !processing.compareAndSet(false, true)) {
                        imageProxy.close()
                        return@setAnalyzer
                    }
                    val image = InputImage.fromMediaImage(
                        mediaImage,
                        imageProxy.imageInfo.rotationDegrees,
                    )
                    // The success and failure listeners run on the single analysis thread, so the
                    // blink tracker is only ever updated from one thread.
                    detector.process(image)
                        .addOnSuccessListener(analysisExecutor) { faces ->
                            if (stopped.get()) return@addOnSuccessListener
                            // The tracker runs off the main thread; only its snapshot is posted to
                            // the main thread to update Compose state.
                            val snapshot = blinkTracker.update(faces)
                            mainExecutor.execute {
                                if (stopped.get()) return@execute
                                status = snapshot.message
                                // compareAndSet keeps a capture from happening twice when several
                                // complete snapshots are already queued on the main thread.
                                if (snapshot.complete && verified.compareAndSet(false, true)) {
                                    // The capture comes from the preview view the user sees, not
                                    // from the analysed frame.
                                    val frame = previewView.bitmap
                                    if (frame == null) {
                                        // Undoes the verified flag and resets the tracker, so the
                                        // user must blink again before the next capture attempt.
                                        verified.set(false)
                                        status = "Camera frame was not ready. Keep looking at the camera and blink again."
                                        blinkTracker.reset()
                                    } else {
                                        val output = prepareSelfie(frame)
                                        // detectedFaceCount is reported as the required count
                                        // because completion is taken to mean that count was met;
                                        // each capture gets a new random nonce.
                                        onVerified(
                                            output.first,
                                            StartSelfieEvidence(
                                                jpegDataUrl = output.second,
                                                detectedFaceCount = requiredFaceCount,
                                                blinkVerified = true,
                                                captureNonce = UUID.randomUUID().toString(),
                                            ),
                                        )
                                    }
                                }
                            }
                        }
                        .addOnFailureListener(analysisExecutor) {
                            // A failure only changes the status text; the gate and proxy are
                            // released by the completion listener.
                            mainExecutor.execute {
                                status = "Face detection paused. Hold the phone steady."
                            }
                        }
                        .addOnCompleteListener {
                            // Runs after both success and failure, freeing the gate for the next
                            // frame and releasing the camera buffer.
                            processing.set(false)
                            imageProxy.close()
                        }
                }
                imageAnalysis = analysisUseCase
                // Clears any use cases already bound to this provider before binding the front
                // camera with preview and analysis.
                provider.unbindAll()
                provider.bindToLifecycle(
                    lifecycleOwner,
                    CameraSelector.DEFAULT_FRONT_CAMERA,
                    previewUseCase,
                    analysisUseCase,
                )
                status = if (requiredFaceCount == 2) {
                    "Position the Shramik Mitra and EO together in the frame."
                } else {
                    "Position the Shramik Mitra in the frame."
                }
            } catch (_: Exception) {
                // Any failure to get the provider or to bind the camera ends up here, including
                // bind errors.
                status = "Front camera could not be started. Check camera permission and try again."
            }
        }, mainExecutor)

        onDispose {
            // Set first so that detector results and main-thread tasks still queued see stopped
            // and do nothing.
            stopped.set(true)
            imageAnalysis?.clearAnalyzer()
            cameraProvider?.unbind(preview, imageAnalysis)
            detector.close()
            analysisExecutor.shutdownNow()
        }
    }
}

/**
 * Caps width at 960 while keeping the aspect ratio, then encodes as JPEG at quality 84 and wraps
 * the unwrapped Base64 text in a data URL; e.g. 1440x1920 becomes 960x1280, while narrower bitmaps
 * are returned as is.
 */
internal fun prepareSelfie(source: Bitmap): Pair<Bitmap, String> {
    val maxWidth = 960
    val bitmap = if (source.width > maxWidth) {
        // coerceAtLeast(1) avoids a zero height for very wide frames; e.g. 3000x2 scales to 0.64,
        // which truncates to 0 and becomes 1.
        val scaledHeight = (source.height * (maxWidth.toFloat() / source.width)).toInt().coerceAtLeast(1)
        Bitmap.createScaledBitmap(source, maxWidth, scaledHeight, true)
    } else {
        source
    }
    val output = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.JPEG, 84, output)
    val encoded = Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
    return bitmap to "data:image/jpeg;base64,$encoded"
}
