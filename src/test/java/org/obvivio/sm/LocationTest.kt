/*
 * Drives the program-locations screen through several flows. It checks paging after extra
 * locations are created through the API, and adding a location with a GPS fix and a camera photo.
 * It also covers deleting an unused location next to one the server refuses, and a fix whose
 * geocoded village is blank. openLocations signs in, opens the screen and waits for a venue the
 * stub already holds.
 */
package org.obvivio.sm

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.onAllNodesWithText
import org.json.JSONObject
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LocationTest : AppTest() {
    private fun openLocations() {
        unlocked()
        click("Program locations")
        waitText("Community Hall Aundh")
    }

    @Test
    fun listShowsUseAndMovesByPages() {
        enroll()
        // Five more venues are expected to push the list onto a second page, where Hall 4, the
        // last one made, shows.
        repeat(5) {
            api.createLocation(JSONObject().put("districtId", 11).put("venueName", "Hall $it").put("place", "Baner")
                .put("village", "Baner").put("address", "Baner Road").put("latitude", 18.56).put("longitude", 73.78))
        }
        openLocations()
        waitText("Used by PN-101 (Digital Literacy, Active", substring = true)
        click("Next")
        waitText("Page 2 of 2")
        waitText("Hall 4")
    }

    @Test
    fun addWithFixAndPhoto() {
        gpsAt(18.5591, 73.8078)
        openLocations()
        click("Pune")
        type("Venue name", "Baner Hall")
        click("Capture location")
        waitText("Village: Aundh")
        click("Take photo (optional)")
        // The photo button started the camera for a result; its EXTRA_OUTPUT URI names the file
        // the app will read the photo from.
        val camera = shadowOf(activity()).nextStartedActivityForResult
        @Suppress("DEPRECATION")
        val target = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The FileProvider's "captures" path is the cache folder of that name.
        java.io.File(app.cacheDir, "captures/${target.lastPathSegment}").outputStream().use {
            // A 40x30 JPEG is written into that file before the result comes back, so the app
            // finds a real image there.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // Sending RESULT_OK for the same intent finishes the camera round trip.
        shadowOf(activity()).receiveResult(camera.intent, Activity.RESULT_OK, Intent())
        waitText("Photo attached.")
        click("Save location")
        waitText("Saved: Baner Hall")
        waitText("Delete Baner Hall")
    }

    @Test
    fun deleteUnusedOnlyAndShowServerReason() {
        openLocations()
        click("Delete Panchayat Office Sinnar")
        waitText("Unused program location deleted.")
        // Waits until the deleted venue's name is gone, because the delete message alone does not
        // show that the list reloaded.
        compose.waitUntil { compose.onAllNodesWithText("Panchayat Office Sinnar").fetchSemanticsNodes().isEmpty() }
        click("Delete Community Hall Aundh (in use)")
        waitText("This location is used by 4 batches and can't be deleted.")
    }

    @Test
    fun blankVillageIsAskedAndRefusedSaveKeepsForm() {
        gpsAt(18.5591, 73.8078, village = null)
        openLocations()
        click("Pune")
        click("Capture location")
        // With no subLocality in the geocoded address, the form asks for the village under this
        // label.
        type("Village (type it, the location gave none)", "Baner")
        click("Save location")
        waitText("Venue name is required.")
        // The refused save must keep the typed village in the form.
        waitText("Baner")
        type("Venue name", "Baner Hall")
        click("Save location")
        waitText("Saved: Baner Hall")
    }
}
