/*
 * Starts a class by taking a fresh fix and sending the start request with the verified selfie
 * evidence. It then refreshes the class and opens its running page. Refresh and page-open failures
 * are handled locally, so only a fix or start failure reaches the outer catch.
 */
package org.obvivio.sm

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun startClassAction(
    item: SmClass,
    classUpdated: (SmClass) -> Unit,
    updateMessage: (String) -> Unit,
    openUrl: (String) -> Unit,
    updateBusy: (Boolean) -> Unit,
    locator: LocationTools,
    api: ApiClient,
    verifiedSelfie: StartSelfieEvidence,
    outsideToleranceFix: MutableState<GeoFix?>
) {
    // Declared outside the try so the catch can see which fix was rejected; it stays null if
    // getting the fix itself failed.
    var attemptedFix: GeoFix? = null
    try {
        // Take a fresh location fix and send it along with the start request.
        val fix = withContext(Dispatchers.IO) { locator.freshFix() }
        attemptedFix = fix
        withContext(Dispatchers.IO) {
            startClassRequest(api, item, fix, verifiedSelfie)
        }

        val refreshed = try {
            withContext(Dispatchers.IO) { refreshClass(api, item) }
        } catch (_: Exception) {
            // If the refresh fails after a successful start, the class is still shown as running
            // and no longer startable.
            item.copy(
                status = "Running",
                canStart = false,
            )
        }
        classUpdated(refreshed)

        updateMessage("Class started. Opening the running class page…")
        try {
            val url = withContext(Dispatchers.IO) { openManage(api, item) }
            openUrl(url)
            // Clears the interim message once the page is handed off.
            updateMessage("")
        } catch (_: Exception) {
            updateMessage("Class started, but the running class page could not be opened automatically. Use Go to Class Management to continue.")
        }
        updateBusy(false)
    } catch (exception: Exception) {
        // Only this error code stores the fix, which enables a later requestLocationOverride.
        if (exception is ApiException && exception.code == "START_LOCATION_OUTSIDE_TOLERANCE") {
            outsideToleranceFix.value = attemptedFix
        }
        updateMessage(exception.message ?: "Could not start class.")
        updateBusy(false)
    }
}
