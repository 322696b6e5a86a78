/*
 * Gives app-level Robolectric tests a test WorkManager and helpers for several jobs: signing in
 * through the stub API, driving the Compose UI by visible text, and faking a GPS fix and its
 * geocoded address through GeocoderShadow. It also reads the URL last sent to the browser. Tests
 * call enroll or unlocked to get a session, and the After method closes any launched activity
 * before it stops the server.
 */
package org.obvivio.sm

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import java.util.Locale
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import stubs.ApiServer

/** The geocoder answers with [address], as a device's would for the fix. */
@Implements(Geocoder::class)
class GeocoderShadow {
    /**
     * Answers the listener form of the lookup at once with a one-item list, or an empty list when
     * address is null; the coordinates and maxResults are ignored.
     */
    @Implementation
    protected fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int, listener: Geocoder.GeocodeListener) =
        listener.onGeocode(listOfNotNull(address).toMutableList())

    companion object {
        // Held in the companion, so it is shared by every shadowed geocoder and keeps whatever the
        // last gpsAt call put there.
        var address: Address? = null
    }
}

/** Starts the API server stand-in and points the app at it; the activity is started by each test. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * The endpoint property is set as soon as the server starts, before any test body runs.
     */
    val server = ApiServer().start().also { System.setProperty("sm.endpoint", it.endpoint) }
    val app: Application = ApplicationProvider.getApplicationContext()
    val store = SecureStore(app)
    val api = ApiClient(store)
    var scenario: ActivityScenario<MainActivity>? = null

    init {
        // Installs the test WorkManager for the app context, which later lets tests fetch its test
        // driver and release constraints on queued work.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
    }

    @After
    fun stopServer() {
        // The scenario is null when a test never launched the activity, and the activity is closed
        // before the server stops.
        scenario?.close()
        server.stop()
    }

    fun launch(intent: Intent = Intent(app, MainActivity::class.java)) {
        scenario = ActivityScenario.launch(intent)
    }

    fun activity(): MainActivity {
        lateinit var found: MainActivity
        // onActivity runs the block before it returns, so found is set by the time it is read;
        // without a launch, the !! throws.
        scenario!!.onActivity { found = it }
        return found
    }

    /** Signed in with PIN 1234, as a finished PIN setup leaves the app. */
    fun enroll() {
        // saveEnrollment also removes any stored PIN hash, so the PIN has to be saved after it.
        store.saveEnrollment(api.login("trainer1", "field-2026").getString("token"), "trainer1", "Asha Verma")
        store.savePin("1234")
    }

    /**
     * shows is the text that proves unlocking finished; callers pass another when the intent opens
     * a different screen first.
     */
    fun unlocked(intent: Intent = Intent(app, MainActivity::class.java), shows: String = "Welcome, Asha Verma") {
        enroll()
        launch(intent)
        type("PIN", "1234")
        click("Unlock")
        waitText(shows)
    }

    /**
     * Waits up to 30 seconds for at least one node with this text; with substring set, a partial
     * match counts.
     */
    fun waitText(text: String, substring: Boolean = false) = compose.waitUntil(30_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    fun click(text: String) {
        waitText(text)
        // onNodeWithText needs exactly one matching node, so the text must be unique on screen;
        // the node is scrolled into view before the click.
        compose.onNodeWithText(text).performScrollTo().performClick()
    }

    fun type(label: String, text: String) {
        waitText(label)
        compose.onNodeWithText(label).performTextInput(text)
    }

    /**
     * Grants location, camera and notification permissions, so the app's permission checks pass
     * without a prompt.
     */
    fun grant() = shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS,
    )

    /** A fresh GPS fix at the given place; the geocoder names its village unless [village] is null. */
    fun gpsAt(latitude: Double, longitude: Double, village: String? = "Aundh") {
        grant()
        val manager = shadowOf(app.getSystemService(LocationManager::class.java))
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = latitude
            it.longitude = longitude
            it.accuracy = 8f
            // Stamping the fix with the current elapsed-realtime clock gives it no age when the
            // app reads it.
            it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // Only subLocality, the village, varies; the district area and address line are the same
        // whatever the coordinates are.
        GeocoderShadow.address = Address(Locale.US).apply {
            subLocality = village
            subAdminArea = "Pune"
            setAddressLine(0, "Aundh Road, Pune")
        }
    }

    /** The address last handed to the browser. */
    fun openedUrl(): String {
        var url: String? = null
        // waitForIdle runs on each check, so pending UI work has a chance to start the browser
        // intent before the next look.
        compose.waitUntil(15_000) {
            compose.waitForIdle()
            // nextStartedActivity consumes each intent it returns, so this drains the whole queue
            // and keeps the last ACTION_VIEW; earlier URLs are gone for any later call.
            generateSequence { shadowOf(app).nextStartedActivity }.lastOrNull { it.action == Intent.ACTION_VIEW }?.let { url = it.dataString }
            url != null
        }
        return url!!
    }
}
