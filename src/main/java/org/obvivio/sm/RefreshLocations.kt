/*
 * Launches a coroutine that clears the error, fetches program locations on the IO dispatcher and
 * stores them, then marks loading done whether the fetch worked or threw.
 */
package org.obvivio.sm

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleCoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reloads the program locations in the scope; the list starts again at its first page.
 */
fun refreshLocations(
    scope: LifecycleCoroutineScope,
    locationsError: MutableState<String>,
    api: ApiClient,
    locations: MutableState<List<ProgramLocation>>,
    locationsLoaded: MutableState<Boolean>,
    page: MutableIntState
) {
    scope.launch {
        locationsError.value = ""
        try {
            locations.value = withContext(Dispatchers.IO) { fetchLocations(api) }
            // The page resets to 0 only after a successful fetch, so a failure keeps the old list
            // and its page.
            page.intValue = 0
        } catch (exception: Exception) {
            locationsError.value = exception.message ?: "Could not load program locations."
        }
        locationsLoaded.value = true
    }
}
