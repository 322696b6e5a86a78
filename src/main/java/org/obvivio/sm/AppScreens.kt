package org.obvivio.sm

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun AppContent(activity: MainActivity) {
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            Column(
                Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Reminders show once the app is unlocked (HOME and the screens after it).
                if (activity.screen.value >= Screen.HOME) activity.reminderEvent.value?.let { ReminderBanner(activity, it) }
                when (activity.screen.value) {
                    Screen.STARTING -> StartingScreen(activity)
                    Screen.UPDATE -> UpdateScreen(activity)
                    Screen.SIGN_IN -> SignInScreen(activity)
                    Screen.PIN_SETUP -> PinSetupScreen(activity)
                    Screen.PIN_UNLOCK -> PinUnlockScreen(activity)
                    Screen.HOME -> HomeScreen(activity)
                    Screen.TODAY -> ClassListScreen(activity, "Today's classes") { withContext(Dispatchers.IO) { activity.api.todayClasses() } }
                    Screen.UPCOMING -> ClassListScreen(activity, "Upcoming classes") {
                        withContext(Dispatchers.IO) { loadUpcoming(activity.api) }.also { ClassReminderScheduler.schedule(activity, it) }
                    }
                    Screen.OVERVIEW -> OverviewScreen(activity)
                    Screen.CLASS -> ClassScreen(activity)
                    Screen.LOCATIONS -> LocationsScreen(activity)
                    Screen.NOTIFICATIONS -> NotificationsScreen(activity)
                }
                if (activity.busy.value) Text("Please wait…")
                if (activity.message.value.isNotBlank()) Text(activity.message.value, color = MaterialTheme.colorScheme.primary)
            }
        }
    }
}

/** A screen under the home screen: its title and a way back. */
@Composable
fun SubPage(activity: MainActivity, title: String, content: @Composable ColumnScope.() -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = { activity.message.value = ""; activity.screen.value = Screen.HOME }) { Text("Back") }
        Text(title, style = MaterialTheme.typography.titleLarge)
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
}

@Composable
fun Field(label: String, value: String, secret: Boolean = false, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        modifier = Modifier.fillMaxWidth(),
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
    )
}

@Composable
private fun StartingScreen(activity: MainActivity) {
    Text("Fieldline SM", style = MaterialTheme.typography.headlineSmall)
    if (activity.busy.value) Text("Checking the app version…")
    else Button(onClick = { activity.checkVersion() }) { Text("Try again") }
}

@Composable
private fun UpdateScreen(activity: MainActivity) {
    Text("Update required", style = MaterialTheme.typography.headlineSmall)
    Text("Please update the Fieldline SM App to continue.")
    Button(onClick = { activity.openUrl(activity.downloadUrl.value) }) { Text("Download update") }
}

@Composable
private fun SignInScreen(activity: MainActivity) {
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    Text("Fieldline SM sign-in", style = MaterialTheme.typography.headlineSmall)
    Field("Username", username) { username = it }
    Field("Password", password, secret = true) { password = it }
    Button(enabled = !activity.busy.value && username.isNotBlank() && password.isNotEmpty(), onClick = { activity.signIn(username.trim(), password) }) {
        Text("Sign in")
    }
}

@Composable
private fun PinSetupScreen(activity: MainActivity) {
    var pin by remember { mutableStateOf("") }
    var again by remember { mutableStateOf("") }
    Text("Create a local PIN", style = MaterialTheme.typography.headlineSmall)
    Field("New PIN", pin, secret = true) { pin = it }
    Field("Repeat PIN", again, secret = true) { again = it }
    Button(onClick = { activity.savePin(pin, again) }) { Text("Save PIN") }
}

@Composable
private fun PinUnlockScreen(activity: MainActivity) {
    var pin by remember { mutableStateOf("") }
    Text("Enter your PIN", style = MaterialTheme.typography.headlineSmall)
    Field("PIN", pin, secret = true) { pin = it }
    Button(onClick = { activity.unlock(pin); pin = "" }) { Text("Unlock") }
}

@Composable
private fun HomeScreen(activity: MainActivity) {
    Text("Welcome, ${activity.fullName.value}", style = MaterialTheme.typography.headlineSmall)
    listOf(
        Screen.TODAY to "Today's classes", Screen.OVERVIEW to "Class overview", Screen.UPCOMING to "Upcoming classes",
        Screen.LOCATIONS to "Program locations", Screen.NOTIFICATIONS to "Notifications",
    ).forEach { (target, label) ->
        Button(modifier = Modifier.fillMaxWidth(), onClick = { activity.message.value = ""; activity.screen.value = target }) { Text(label) }
    }
    OutlinedButton(modifier = Modifier.fillMaxWidth(), enabled = !activity.busy.value, onClick = { activity.signOut() }) { Text("Sign out") }
}

@Composable
private fun ReminderBanner(activity: MainActivity, event: ClassReminderEvent) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text(event.notification.title, style = MaterialTheme.typography.titleMedium)
            Text(event.notification.message)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { activity.reminderEvent.value = null; activity.openClass(event.batchId, event.day) }) { Text("Open class") }
                OutlinedButton(onClick = { activity.reminderEvent.value = null }) { Text("Dismiss") }
            }
        }
    }
}

@Composable
private fun NotificationsScreen(activity: MainActivity) = SubPage(activity, "Notifications") {
    var finance by remember { mutableStateOf<List<SmNotification>>(emptyList()) }
    LaunchedEffect(Unit) { activity.launchCall { finance = withContext(Dispatchers.IO) { loadFinanceItems(activity.api) } } }
    Text("Finance", style = MaterialTheme.typography.titleMedium)
    finance.forEach { NotificationCard(it) }
    Text("Class reminders", style = MaterialTheme.typography.titleMedium)
    val reminders = remember { activity.store.classReminders() }
    if (reminders.isEmpty()) Text("No class reminders yet.")
    reminders.forEach { NotificationCard(it) }
}

@Composable
private fun NotificationCard(item: SmNotification) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text(item.title, style = MaterialTheme.typography.titleSmall)
            Text(item.message)
            Text("${item.date} • ${item.status}", color = Color.Gray)
        }
    }
}
