package org.obvivio.sm

import android.graphics.BitmapFactory
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Decodes a captured photo and returns it as a JPEG data URL, scaled as prepareSelfie does.
 */
suspend fun compressJpeg(file: File): String = withContext(Dispatchers.IO) {
    val bitmap = BitmapFactory.decodeFile(file.path) ?: throw IllegalStateException("The photo could not be read.")
    prepareSelfie(bitmap).second
}
