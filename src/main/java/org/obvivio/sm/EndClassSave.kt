/*
 * Closes a class at the venue: takes a fresh location fix, sends the end request and reloads the
 * class on the IO dispatcher, reporting through the callbacks.
 */
package org.obvivio.sm

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun endClassSave(
  item: SmClass,
  classUpdated: (SmClass) -> Unit,
  updateMessage: (String) -> Unit,
  updateBusy: (Boolean) -> Unit,
  locator: LocationTools,
  api: ApiClient,
  signature: String,
  remarks: MutableState<String>,
  outsideToleranceFix: MutableState<GeoFix?>
) {
  // Held outside the try so the catch knows which fix was sent.
  var attemptedFix: GeoFix? = null
  try {
    val fix = withContext(Dispatchers.IO) { freshGeoFix(locator = locator) }
    attemptedFix = fix
    val response = withContext(Dispatchers.IO) {
      endClassRequest(api = api, item = item, fix = fix, signature = signature, remarks = remarks)
    }
    val refreshed = try {
      withContext(Dispatchers.IO) { refreshClass(api, item) }
    } catch (_: Exception) {
      item.copy(status = response.optString("status", if (item.twoStageClosure) "Closed" else "Completed"))
    }
    classUpdated(refreshed)
    updateMessage(response.optString("message", "Class saved."))
  } catch (exception: Exception) {
    // Only a two-stage class refused for end location keeps its fix, for a later override.
    if (item.twoStageClosure && exception is ApiException && exception.code == "END_LOCATION_OUTSIDE_TOLERANCE") {
      outsideToleranceFix.value = attemptedFix
    }
    updateMessage(exception.message ?: "Could not close class at venue.")
  }
  // Reached on success and failure, since exceptions are caught.
  updateBusy(false)
}
