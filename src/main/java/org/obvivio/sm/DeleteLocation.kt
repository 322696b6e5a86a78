/*
 * Deletes a program location on the IO dispatcher, then reports success and calls refreshLocations
 * with the shared list state. If an exception is caught, its message is shown, or a fixed text
 * when it has none.
 */
package org.obvivio.sm

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleCoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteLocation(
    updateMessage: (String) -> Unit,
    updateBusy: (Boolean) -> Unit,
    api: ApiClient,
    location: ProgramLocation,
    scope: LifecycleCoroutineScope,
    locationsError: MutableState<String>,
    locations: MutableState<List<ProgramLocation>>,
    locationsLoaded: MutableState<Boolean>,
    page: MutableIntState
) {
    try {
        withContext(Dispatchers.IO) { api.deleteLocation(location.id) }
        updateMessage("Unused program location deleted.")
        refreshLocations(scope, locationsError, api, locations, locationsLoaded, page)
    } catch (exception: Exception) {
        updateMessage(exception.message ?: "Could not delete location.")
    }
    // Runs after success or a caught exception, so the busy flag is cleared either way.
    updateBusy(false)
}
