/*
 * Builds a JSON body from the location form and creates the location through the API on the IO
 * dispatcher. On success it clears the form and calls refreshLocations with the shared list state.
 * Errors reach the user only through updateMessage, and the busy flag is cleared after either
 * outcome.
 */
package org.obvivio.sm

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleCoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun saveLocation(
    updateMessage: (String) -> Unit,
    updateBusy: (Boolean) -> Unit,
    api: ApiClient,
    district: District,
    currentFix: GeoFix,
    venueName: MutableState<String>,
    place: MutableState<String>,
    village: MutableState<String>,
    address: MutableState<String>,
    photo: MutableState<String?>,
    selectedDistrict: MutableState<District?>,
    fix: MutableState<GeoFix?>,
    askForPlace: MutableState<Boolean>,
    askForVillage: MutableState<Boolean>,
    askForAddress: MutableState<Boolean>,
    scope: LifecycleCoroutineScope,
    locationsError: MutableState<String>,
    locations: MutableState<List<ProgramLocation>>,
    locationsLoaded: MutableState<Boolean>,
    page: MutableIntState
) {
    try {
        val location = withContext(Dispatchers.IO) {
            // Text fields are trimmed, so "  Hall " is sent as "Hall". The coordinates and
            // accuracy come from currentFix, not the fix state. A null photo leaves the
            // locationPhoto key out of the body.
            val body = JSONObject()
                .put("districtId", district.id)
                .put("venueName", venueName.value.trim())
                .put("latitude", currentFix.latitude)
                .put("longitude", currentFix.longitude)
                .put("accuracyMeters", currentFix.accuracy)
                .put("place", place.value.trim())
                .put("village", village.value.trim())
                .put("address", address.value.trim())
                .put("locationPhoto", photo.value)
            api.createLocation(body)
        }
        // The reply must hold a name string. If it does not, getString throws, the form reset is
        // skipped and the exception message is shown.
        updateMessage("Saved: ${location.getString("name")}")
        // Reset the form for the next location.
        selectedDistrict.value = null
        venueName.value = ""
        fix.value = null
        photo.value = null
        place.value = ""
        village.value = ""
        address.value = ""
        askForPlace.value = false
        askForVillage.value = false
        askForAddress.value = false
        // A failure here is caught below, and its message replaces the saved message.
        refreshLocations(scope, locationsError, api, locations, locationsLoaded, page)
    } catch (exception: Exception) {
        updateMessage(exception.message ?: "Could not save location.")
    }
    updateBusy(false)
}
