package org.obvivio.sm

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val PAGE_SIZE = 5

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LocationsScreen(activity: MainActivity) = SubPage(activity, "Program locations") {
    val locations = remember { mutableStateOf<List<ProgramLocation>>(emptyList()) }
    val locationsLoaded = remember { mutableStateOf(false) }
    val locationsError = remember { mutableStateOf("") }
    val page = remember { mutableIntStateOf(0) }
    val selectedDistrict = remember { mutableStateOf<District?>(null) }
    val venueName = remember { mutableStateOf("") }
    val place = remember { mutableStateOf("") }
    val village = remember { mutableStateOf("") }
    val address = remember { mutableStateOf("") }
    val photo = remember { mutableStateOf<String?>(null) }
    val fix = remember { mutableStateOf<GeoFix?>(null) }
    val askForPlace = remember { mutableStateOf(false) }
    val askForVillage = remember { mutableStateOf(false) }
    val askForAddress = remember { mutableStateOf(false) }
    val say = activity::updateMessage
    val setBusy = activity::setBusy
    val capture = remember { File(activity.cacheDir, "captures/location.jpg") }
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        if (taken) activity.launchCall { photo.value = compressCapture(capture) }
    }
    LaunchedEffect(Unit) { refreshLocations(activity.lifecycleScope, locationsError, activity.api, locations, locationsLoaded, page) }

    Text("Add a location", style = MaterialTheme.typography.titleMedium)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        activity.districts.value.forEach { district ->
            FilterChip(selected = selectedDistrict.value == district, onClick = { selectedDistrict.value = district }, label = { Text(district.name) })
        }
    }
    Field("Venue name", venueName.value) { venueName.value = it }
    OutlinedButton(onClick = {
        activity.withPermissions(Manifest.permission.ACCESS_FINE_LOCATION) {
            activity.launchCall {
                val captured = withContext(Dispatchers.IO) { captureFix(activity.locator) }
                fix.value = captured
                place.value = captured.parish
                village.value = captured.village
                address.value = captured.address
                askForPlace.value = captured.parish.isBlank()
                askForVillage.value = captured.village.isBlank()
                askForAddress.value = captured.address.isBlank()
            }
        }
    }) { Text(if (fix.value == null) "Capture location" else "Capture location again") }
    fix.value?.let { Text("Fix: %.5f, %.5f (±%.0f m) %s".format(it.latitude, it.longitude, it.accuracy, it.district)) }
    AskedField("Place", place, askForPlace)
    AskedField("Village", village, askForVillage)
    AskedField("Address", address, askForAddress)
    OutlinedButton(onClick = {
        capture.parentFile?.mkdirs()
        takePicture.launch(FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", capture))
    }) { Text(if (photo.value == null) "Take photo (optional)" else "Retake photo") }
    if (photo.value != null) Text("Photo attached.")
    val district = selectedDistrict.value
    val currentFix = fix.value
    Button(enabled = district != null && currentFix != null && !activity.busy.value, onClick = {
        activity.launchStep {
            saveLocation(
                say, setBusy, activity.api, district!!, currentFix!!, venueName, place, village, address, photo, selectedDistrict, fix,
                askForPlace, askForVillage, askForAddress, activity.lifecycleScope, locationsError, locations, locationsLoaded, page,
            )
        }
    }) { Text("Save location") }

    Text("Locations", style = MaterialTheme.typography.titleMedium)
    if (!locationsLoaded.value) Text("Loading locations…")
    if (locationsError.value.isNotBlank()) Text(locationsError.value, color = MaterialTheme.colorScheme.error)
    val pages = (locations.value.size + PAGE_SIZE - 1) / PAGE_SIZE
    locations.value.drop(page.intValue * PAGE_SIZE).take(PAGE_SIZE).forEach { location ->
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp)) {
                Text(location.name, style = MaterialTheme.typography.titleSmall)
                Text(location.address)
                Text("${location.district} • ${location.status} • created ${location.createdOn}")
                location.batches.forEach { Text("Used by ${it.batchName} (${it.programmeName}, ${it.status}, ${it.dateFrom} to ${it.dateTo})") }
                OutlinedButton(enabled = !activity.busy.value, onClick = {
                    activity.launchStep {
                        deleteLocation(say, setBusy, activity.api, location, activity.lifecycleScope, locationsError, locations, locationsLoaded, page)
                    }
                }) { Text(if (location.canDelete) "Delete ${location.name}" else "Delete ${location.name} (in use)") }
            }
        }
    }
    if (pages > 1) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(enabled = page.intValue > 0, onClick = { page.intValue -= 1 }) { Text("Previous") }
            Text("Page ${page.intValue + 1} of $pages")
            OutlinedButton(enabled = page.intValue < pages - 1, onClick = { page.intValue += 1 }) { Text("Next") }
        }
    }
}

/** Shows what the fix filled in, or a field to type it where the fix left it blank. */
@Composable
private fun AskedField(label: String, value: MutableState<String>, ask: MutableState<Boolean>) {
    if (ask.value) Field("$label (type it, the location gave none)", value.value) { value.value = it }
    else if (value.value.isNotBlank()) Text("$label: ${value.value}")
}
