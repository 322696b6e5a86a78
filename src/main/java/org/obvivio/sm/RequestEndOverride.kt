/*
 * Asks the API for an end-location override for the given fix on the IO dispatcher, marks it
 * requested and reports the message.
 */
package org.obvivio.sm

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun requestEndOverride(
  updateMessage: (String) -> Unit,
  updateBusy: (Boolean) -> Unit,
  api: ApiClient,
  item: SmClass,
  fix: GeoFix,
  endOverrideRequested: MutableState<Boolean>
) {
  try {
    val response = withContext(Dispatchers.IO) {
      requestEndOverrideCall(api = api, item = item, fix = fix)
    }
    endOverrideRequested.value = true
    updateMessage(response.optString("message", "End-location override request sent to Admin."))
  } catch (exception: Exception) {
    updateMessage(exception.message ?: "Could not request the end-location override.")
  }
  // Busy clears on both paths, since every exception is caught above.
  updateBusy(false)
}
