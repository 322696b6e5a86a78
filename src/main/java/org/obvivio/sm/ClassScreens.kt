package org.obvivio.sm

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.util.Base64
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun ClassListScreen(activity: MainActivity, title: String, load: suspend () -> List<SmClass>) = SubPage(activity, title) {
    var classes by remember { mutableStateOf<List<SmClass>?>(null) }
    LaunchedEffect(Unit) { activity.launchCall { classes = load() } }
    if (classes?.isEmpty() == true) Text("No classes.")
    classes?.forEach { ClassCard(activity, it) }
}

@Composable
fun ClassCard(activity: MainActivity, item: SmClass, open: Boolean = true) {
    val modifier = if (open) Modifier.clickable { activity.message.value = ""; activity.selectedClass.value = item; activity.screen.value = Screen.CLASS } else Modifier
    Card(modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text("${item.batchName} • Day ${item.day}", style = MaterialTheme.typography.titleMedium)
            Text("${item.programmeName} at ${item.centreName}")
            Text("${item.date} • ${item.status}")
            Text("Participants ${item.participantCount} of ${item.registrationCount} registered")
            if (item.blockers.isNotBlank()) Text("Blocked: ${item.blockers}", color = MaterialTheme.colorScheme.error)
            if (item.hint.isNotBlank()) Text(item.hint)
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun OverviewScreen(activity: MainActivity) = SubPage(activity, "Class overview") {
    var yearId by remember { mutableIntStateOf(0) }
    var overview by remember { mutableStateOf<ClassOverviewResult?>(null) }
    LaunchedEffect(yearId) { activity.launchCall { overview = withContext(Dispatchers.IO) { loadClassOverview(activity.api, yearId) } } }
    val result = overview ?: return@SubPage
    FlowRow {
        result.financialYears.forEach { year ->
            FilterChip(selected = year.id == result.selectedFinancialYearId, onClick = { yearId = year.id }, label = { Text(year.name) })
        }
    }
    Text("${result.minDate} to ${result.maxDate}")
    if (result.batches.isEmpty()) Text("No batches in this year.")
    result.batches.forEach { group ->
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp)) {
                Text("${group.batchName} • ${group.programmeName}", style = MaterialTheme.typography.titleMedium)
                Text("${group.centreName} • ${group.overallStatus}")
                Text("${group.completedClasses} of ${group.totalClasses} completed, ${group.runningClasses} running")
                group.classes.sortedWith(SmClassDayComparator()).forEach { ClassCard(activity, it) }
                OutlinedButton(onClick = {
                    activity.launchCall { activity.openUrl(withContext(Dispatchers.IO) { handoffWebsite(activity.api, "manage-class", group.batchId) }) }
                }) { Text("Manage ${group.batchName} on the website") }
            }
        }
    }
}

@Composable
fun ClassScreen(activity: MainActivity) = SubPage(activity, "Class") {
    val item = activity.selectedClass.value ?: return@SubPage
    val key = item.batchId to item.day
    val startOutsideFix = remember(key) { mutableStateOf<GeoFix?>(null) }
    val endOutsideFix = remember(key) { mutableStateOf<GeoFix?>(null) }
    val endOverrideRequested = remember(key) { mutableStateOf(false) }
    val remarks = remember(key) { mutableStateOf("") }
    val strokes = remember(key) { mutableStateListOf<List<Offset>>() }
    var selfieOpen by remember(key) { mutableStateOf(false) }
    var evidence by remember(key) { mutableStateOf<StartSelfieEvidence?>(null) }
    val updated: (SmClass) -> Unit = { activity.selectedClass.value = it }
    val say = activity::updateMessage
    val setBusy = activity::setBusy

    ClassCard(activity, item, open = false)
    if (item.canStart && !selfieOpen) {
        Button(onClick = { activity.withPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA) { selfieOpen = true } }) {
            Text("Start class")
        }
    }
    if (item.canStart && selfieOpen) {
        LiveStartSelfieCapture(item.requiredStartSelfieFaceCount) { evidence = it }
        val verified = evidence
        Button(enabled = verified != null && !activity.busy.value, onClick = {
            activity.launchStep { startClassAction(item, updated, say, activity::openUrl, setBusy, activity.locator, activity.api, verified!!, startOutsideFix) }
        }) { Text("Confirm start") }
    }
    startOutsideFix.value?.let { fix ->
        Button(onClick = { activity.launchStep { requestLocationOverride(say, setBusy, activity.api, item, fix, startOutsideFix) } }) {
            Text("Request location override")
        }
    }
    if (item.canEnd) {
        Text("Signature", style = MaterialTheme.typography.titleSmall)
        SignaturePad(strokes)
        Field("Remarks", remarks.value) { remarks.value = it }
        Button(enabled = strokes.isNotEmpty() && !activity.busy.value, onClick = {
            activity.withPermissions(Manifest.permission.ACCESS_FINE_LOCATION) {
                activity.launchStep { endClassSave(item, updated, say, setBusy, activity.locator, activity.api, signatureDataUrl(strokes), remarks, endOutsideFix) }
            }
        }) { Text("Close class at venue") }
    }
    val endFix = endOutsideFix.value
    if (endFix != null && !endOverrideRequested.value) {
        Button(onClick = { activity.launchStep { requestEndOverride(say, setBusy, activity.api, item, endFix, endOverrideRequested) } }) {
            Text("Request end-location override")
        }
    }
    if (item.canCompleteBatch) {
        Button(onClick = { activity.launchStep { runBatchCompletion(item, updated, say, setBusy, activity.api) } }) { Text("Complete batch") }
    } else if (item.completionBlocker.isNotBlank()) {
        Text("Batch completion: ${item.completionBlocker}")
    }
    OutlinedButton(onClick = { activity.launchCall { activity.openUrl(withContext(Dispatchers.IO) { openManage(activity.api, item) }) } }) { Text("Go to Class Management") }
    OutlinedButton(onClick = { activity.launchCall { activity.selectedClass.value = withContext(Dispatchers.IO) { loadRefreshedClass(activity.api, item) } } }) { Text("Refresh") }
}

/** Strokes drawn with a finger; Clear starts again. */
@Composable
private fun SignaturePad(strokes: MutableList<List<Offset>>) {
    androidx.compose.foundation.Canvas(
        Modifier.fillMaxWidth().height(160.dp).border(1.dp, Color.Gray).testTag("signature")
            .pointerInput(Unit) {
                detectDragGestures(
                    onDragStart = { strokes.add(listOf(it)) },
                    onDrag = { change, _ -> strokes[strokes.lastIndex] = strokes.last() + change.position },
                )
            },
    ) {
        strokes.forEach { stroke ->
            stroke.zipWithNext { from, to -> drawLine(Color.Black, from, to, strokeWidth = 4f) }
        }
    }
    OutlinedButton(onClick = { strokes.clear() }) { Text("Clear signature") }
}

/** The strokes drawn black on white, as a PNG data URL. */
private fun signatureDataUrl(strokes: List<List<Offset>>): String {
    val points = strokes.flatten()
    val bitmap = Bitmap.createBitmap(points.maxOf { it.x }.toInt() + 8, points.maxOf { it.y }.toInt() + 8, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(android.graphics.Color.WHITE)
    val paint = Paint().apply { strokeWidth = 4f; color = android.graphics.Color.BLACK }
    strokes.forEach { stroke -> stroke.zipWithNext { from, to -> canvas.drawLine(from.x, from.y, to.x, to.y, paint) } }
    val output = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
    return "data:image/png;base64,${Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)}"
}
