/*
 * Sends a start-location override request for the class's batch and day on the IO dispatcher. It
 * then reports the server's message, or the error text, and clears the busy flag.
 */
package org.obvivio.sm

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Submit an override request for the start-location check of this class. */
internal suspend fun requestLocationOverride(
    updateMessage: (String) -> Unit,
    updateBusy: (Boolean) -> Unit,
    api: ApiClient,
    item: SmClass,
    fix: GeoFix,
    outsideToleranceFix: MutableState<GeoFix?>
) {
    try {
        val response = withContext(Dispatchers.IO) {
            api.requestStartLocationOverride(item.batchId, item.day, fix)
        }
        // Cleared only on success, so a failed request keeps the stored fix and the user can
        // retry.
        outsideToleranceFix.value = null
        updateMessage(response.optString("message", "Override request sent to Admin."))
    } catch (exception: Exception) {
        updateMessage(exception.message ?: "Could not request the location override.")
    }
    // Reached after both outcomes, because the catch absorbs every Exception.
    updateBusy(false)
}
