/*
 * Obtains a device location fix and turns it into a GeoFix holding an address line and village,
 * parish and district names. freshFix checks the permission and GPS, then returns a last-known fix
 * from the past two minutes if it is within 60 m. Otherwise it listens to the GPS and network
 * providers for up to 20 seconds, keeping the most accurate reading seen. The chosen location goes
 * to geocode, which tries a Nominatim reverse lookup over HTTP first and the platform Geocoder
 * second, each limited to 12 seconds.
 */
package org.obvivio.sm

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

class LocationTools(private val context: Context) {
    /**
     * Reports only the GPS provider, so network-only positioning counts as disabled here, matching
     * the GPS requirement in freshFix.
     */
    fun gpsEnabled(): Boolean {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    /**
     * The explicit ACCESS_FINE_LOCATION check below is what stands behind this suppression:
     * without the permission the method throws before any LocationManager call.
     */
    @SuppressLint("MissingPermission")
    suspend fun freshFix(): GeoFix {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            throw IllegalStateException("Precise location permission is required.")
        }
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            throw IllegalStateException("Turn on GPS location.")
        }

        // A recent, precise enough last-known fix skips waiting for a new one.
        val recentLast = recentLastKnown(manager)
        // For example, a 45 m fix from 30 seconds ago is returned at once, while an 80 m one only
        // seeds bestSeen and a live wait follows.
        if (recentLast != null && recentLast.accuracy <= 60f) {
            return geocode(recentLast)
        }

        // Starts from the recent last-known fix so the timeout fallback can still return it if no
        // live reading beats it.
        var bestSeen = recentLast
        // The wait ends early once any reading reaches 100 m or better. Otherwise, after 20 s, it
        // falls back to bestSeen, such as a 150 m reading that never met the threshold, and throws
        // only if nothing was seen at all.
        val current = withTimeoutOrNull(20_000L) {
            awaitAccurateLocation(manager) { location ->
                if (bestSeen == null || location.accuracy < bestSeen!!.accuracy) {
                    bestSeen = location
                }
            }
        } ?: bestSeen ?: throw IllegalStateException(
            "Location timed out after 20 seconds. Move near a window or outdoors and tap Retry location.",
        )

        return geocode(current)
    }

    @SuppressLint("MissingPermission")
    private suspend fun awaitAccurateLocation(
        manager: LocationManager,
        onCandidate: (Location) -> Unit,
    ): Location = suspendCancellableCoroutine { continuation ->
        val listener = object : LocationListener {
            // onCandidate runs first, so every reading, including the one that ends the wait, is
            // considered for bestSeen.
            override fun onLocationChanged(location: Location) {
                onCandidate(location)
                // The isActive guard keeps a queued update from the other provider from resuming
                // twice. removeUpdates(this) drops both provider registrations because they share
                // this listener.
                if (location.accuracy <= 100f && continuation.isActive) {
                    manager.removeUpdates(this)
                    continuation.resume(location)
                }
            }

            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
            override fun onProviderEnabled(provider: String) = Unit
            override fun onProviderDisabled(provider: String) = Unit
        }
        // Covers the timeout path: when withTimeoutOrNull cancels, the listener is unregistered so
        // updates stop arriving.
        continuation.invokeOnCancellation { manager.removeUpdates(listener) }

        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { manager.isProviderEnabled(it) }
        if (providers.isEmpty()) {
            continuation.resumeWithException(IllegalStateException("No location provider is enabled."))
            return@suspendCancellableCoroutine
        }

        // Registers the same listener with each enabled provider at a 500 ms minimum interval and
        // zero minimum distance, so a stationary device still gets repeated updates on the main
        // thread.
        providers.forEach { provider ->
            manager.requestLocationUpdates(
                provider,
                500L,
                0f,
                listener,
                Looper.getMainLooper(),
            )
        }
    }

    @SuppressLint("MissingPermission")
    private fun recentLastKnown(manager: LocationManager): Location? {
        // Two minutes in nanoseconds (120,000,000,000), compared against elapsedRealtimeNanos so
        // changes to the wall clock do not affect the age.
        val maximumAgeNs = 2L * 60L * 1_000_000_000L
        val now = SystemClock.elapsedRealtimeNanos()
        // getLastKnownLocation failures become null and are dropped. Among fixes no older than two
        // minutes, the smallest accuracy radius wins, or the result is null if none qualifies.
        return listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { manager.isProviderEnabled(it) }
            .mapNotNull { provider -> runCatching { manager.getLastKnownLocation(provider) }.getOrNull() }
            .filter { now - it.elapsedRealtimeNanos <= maximumAgeNs }
            .minByOrNull { it.accuracy }
    }

    // Prefers Nominatim; falls back to the platform geocoder.
    private suspend fun geocode(location: Location): GeoFix {
        // A null from Nominatim, whether from an HTTP error, a blank result, an exception or the
        // 12 s limit, falls through to the platform geocoder.
        withTimeoutOrNull(12_000L) { reverseWithNominatim(location) }?.let { return it }
        val geocoder = Geocoder(context, Locale.getDefault())
        val address = withTimeoutOrNull(12_000L) {
            // API 33 and later use the callback form through awaitAddress. Older versions call the
            // blocking overload and treat any exception as no address.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                awaitAddress(geocoder, location)
            } else {
                @Suppress("DEPRECATION")
                try {
                    geocoder.getFromLocation(location.latitude, location.longitude, 1)?.firstOrNull()
                } catch (_: Exception) {
                    null
                }
            }
        }
            ?: throw IllegalStateException("Location was captured, but its address lookup timed out. Check internet access and tap Retry location.")

        // Missing fields fall back in order: with no subLocality but a locality present, village
        // and parish both become that locality. district is blank when subAdminArea is missing.
        val village = address.subLocality ?: address.locality ?: address.featureName.orEmpty()
        val parish = address.locality ?: address.subAdminArea ?: village
        return GeoFix(
            latitude = location.latitude,
            longitude = location.longitude,
            accuracy = location.accuracy,
            address = address.getAddressLine(0).orEmpty(),
            village = village,
            parish = parish,
            district = address.subAdminArea.orEmpty(),
        )
    }

    private fun reverseWithNominatim(location: Location): GeoFix? {
        val endpoint = URL(
            "https://nominatim.openstreetmap.org/reverse?format=jsonv2&lat=${location.latitude}&lon=${location.longitude}&zoom=18&addressdetails=1",
        )
        val connection = (endpoint.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 8_000
            readTimeout = 8_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "SurveyApp-Android/1.0 (https://survey-app.example)")
        }
        return try {
            // A non-2xx status returns null, and the finally block still disconnects.
            if (connection.responseCode !in 200..299) return null
            val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            // A missing address object is replaced by an empty one, so the name lookups below
            // yield blank strings instead of failing.
            val address = json.optJSONObject("address") ?: JSONObject()
            val line = json.optString("display_name").trim()
            // display_name is required. Without it, geocode falls back to the platform geocoder.
            if (line.isBlank()) return null
            // Each field takes the first non-blank key in its list, and the lists overlap: a
            // response holding only "town" gives that town as village, parish and district.
            val village = address.firstNonBlank(
                "suburb",
                "neighbourhood",
                "quarter",
                "hamlet",
                "village",
                "town",
                "city",
            )
            val parish = address.firstNonBlank(
                "village",
                "town",
                "city",
                "municipality",
                "suburb",
                "county",
            )
            val district = address.firstNonBlank(
                "county",
                "state_district",
                "district",
                "city_district",
                "city",
                "town",
                "village",
            )
            GeoFix(
                latitude = location.latitude,
                longitude = location.longitude,
                accuracy = location.accuracy,
                address = line,
                village = village,
                parish = parish,
                district = district,
            )
        } catch (_: Exception) {
            // Any I/O or JSON exception becomes null, so geocode moves on to the platform
            // geocoder.
            null
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Trims each value and skips blank ones. For example, keys ("suburb", "village") with suburb "
     * " and village "Ash" return "Ash", and all-blank or absent keys return "".
     */
    private fun JSONObject.firstNonBlank(vararg names: String): String =
        names.firstNotNullOfOrNull { name ->
            optString(name).trim().takeIf { it.isNotBlank() }
        } ?: ""

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    private suspend fun awaitAddress(
        geocoder: Geocoder,
        location: Location,
    ): Address? = suspendCancellableCoroutine { continuation ->
        geocoder.getFromLocation(
            location.latitude,
            location.longitude,
            1,
            object : Geocoder.GeocodeListener {
                override fun onGeocode(addresses: MutableList<Address>) {
                    // Only the first address is kept. An empty list resumes with null, which
                    // geocode reports through its lookup-failed exception.
                    if (continuation.isActive) continuation.resume(addresses.firstOrNull())
                }

                // The error resumes with an exception carrying the geocoder's message, which
                // propagates out of geocode and freshFix rather than producing a fallback.
                override fun onError(errorMessage: String?) {
                    if (continuation.isActive) {
                        continuation.resumeWithException(
                            IllegalStateException(errorMessage ?: "Address lookup failed."),
                        )
                    }
                }
            },
        )
    }
}
