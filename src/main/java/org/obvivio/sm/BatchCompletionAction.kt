/*
 * Completes a batch on the IO dispatcher, then hands the reloaded class and the server's message
 * to the caller's callbacks. Completion is sent before the class is refreshed.
 */
package org.obvivio.sm

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun runBatchCompletion(
    item: SmClass,
    classUpdated: (SmClass) -> Unit,
    updateMessage: (String) -> Unit,
    updateBusy: (Boolean) -> Unit,
    api: ApiClient,
) {
    try {
        val response = withContext(Dispatchers.IO) { batchResponse(api, item) }
        // A failed refresh doesn't fail the action: completion already succeeded, so the outer
        // catch only sees completeBatch or callback errors.
        val refreshed = try {
            withContext(Dispatchers.IO) { batchRefreshed(api, item) }
        } catch (exception: Exception) {
            // Refresh failed: mark the class completed locally instead
            item.copy(status = "Completed", canStart = false, canCompleteBatch = false)
        }
        classUpdated(refreshed)
        updateMessage(response.optString("message", "Batch completed."))
    } catch (exception: Exception) {
        updateMessage(exception.message ?: "Could not complete the batch.")
    }
    // This runs on success and on failure, so the busy flag is always cleared.
    updateBusy(false)
}
