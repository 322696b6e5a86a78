/*
 * Passes a captured file straight to compressJpeg, returning its string result.
 */
package org.obvivio.sm

import java.io.File

internal suspend fun compressCapture(captured: File): String =
  compressJpeg(captured)
