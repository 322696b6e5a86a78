package org.obvivio.sm

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    lateinit var store: SecureStore
    lateinit var api: ApiClient
    lateinit var locator: LocationTools

    val screen = mutableStateOf(Screen.STARTING)
    val message = mutableStateOf("")
    val busy = mutableStateOf(false)
    val downloadUrl = mutableStateOf("")
    val fullName = mutableStateOf("")
    val districts = mutableStateOf<List<District>>(emptyList())
    val selectedClass = mutableStateOf<SmClass?>(null)
    val reminderEvent = mutableStateOf<ClassReminderEvent?>(null)
    private var unlocked = false
    private var pendingLink: Pair<Int, Int>? = null
    private var afterPermissions: (() -> Unit)? = null

    private val permissionRequest = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        val next = afterPermissions
        afterPermissions = null
        if (result.values.all { it }) next?.invoke() else if (next != null) message.value = "Permission is required for this step."
    }

    private val reminderReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            reminderEvent.value = ClassReminderEvent(
                SmNotification(
                    intent.getStringExtra("id").orEmpty(), "Class", intent.getStringExtra("title").orEmpty(),
                    intent.getStringExtra("message").orEmpty(), intent.getStringExtra("date").orEmpty(),
                    intent.getStringExtra("status").orEmpty()
                ),
                intent.getIntExtra("batchId", 0),
                intent.getIntExtra("day", 0)
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = SecureStore(this)
        api = ApiClient(store)
        locator = LocationTools(this)
        setContent { AppContent(this) }
        if (store.hasToken() && store.hasPin()) screen.value = Screen.PIN_UNLOCK else checkVersion()
        readLink(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        readLink(intent)
    }

    override fun onStart() {
        super.onStart()
        foreground = true
        ContextCompat.registerReceiver(this, reminderReceiver, IntentFilter("org.obvivio.sm.CLASS_REMINDER"), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onStop() {
        foreground = false
        unregisterReceiver(reminderReceiver)
        if (store.hasToken()) ExitPendingClassScheduler.schedule(this)
        super.onStop()
    }

    /** Runs the step at once when the permissions are held, otherwise after the user grants them. */
    fun withPermissions(vararg permissions: String, step: () -> Unit) {
        val missing = permissions.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) step() else {
            afterPermissions = step
            permissionRequest.launch(missing.toTypedArray())
        }
    }

    fun openUrl(url: String) = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    /** Runs a call off the main thread with the busy flag set; a failure shows its message. */
    fun launchCall(call: suspend () -> Unit) {
        busy.value = true
        message.value = ""
        lifecycleScope.launch {
            try {
                call()
            } catch (exception: Exception) {
                message.value = exception.message ?: "Request failed."
            }
            busy.value = false
        }
    }

    /** Sets the busy flag and launches a step that clears it and shows its own outcome. */
    fun launchStep(step: suspend () -> Unit) {
        busy.value = true
        lifecycleScope.launch { step() }
    }

    fun updateMessage(text: String) {
        message.value = text
    }

    fun setBusy(value: Boolean) {
        busy.value = value
    }

    fun checkVersion() {
        screen.value = Screen.STARTING
        launchCall {
            val version = withContext(Dispatchers.IO) { api.appVersion() }
            if (version.optString("apiVersion") != ApiClient.REQUIRED_API_VERSION ||
                version.optInt("minVersionCode") > BuildConfig.VERSION_CODE
            ) {
                downloadUrl.value = version.optString("downloadUrl").ifBlank { ApiClient.DEFAULT_DOWNLOAD_URL }
                screen.value = Screen.UPDATE
            } else {
                when {
                    !store.hasToken() -> screen.value = Screen.SIGN_IN
                    !store.hasPin() -> screen.value = Screen.PIN_SETUP
                    else -> enterHome()
                }
            }
        }
    }

    fun signIn(username: String, password: String) = launchStep { enrollSignIn(store, api, username, password, message, screen, busy) }

    fun savePin(pin: String, again: String) {
        when {
            pin.length < 4 || pin.any { !it.isDigit() } -> message.value = "The PIN must be at least 4 digits."
            pin != again -> message.value = "The two PINs do not match."
            else -> {
                store.savePin(pin)
                message.value = ""
                enterHome()
            }
        }
    }

    fun unlock(pin: String) {
        if (store.pinMatches(pin)) checkVersion() else message.value = "Wrong PIN."
    }

    private fun enterHome() {
        unlocked = true
        screen.value = Screen.HOME
        fullName.value = store.fullName()
        FinanceNotificationScheduler.schedule(this)
        if (Build.VERSION.SDK_INT >= 33) withPermissions(Manifest.permission.POST_NOTIFICATIONS) {}
        launchCall {
            val bootstrap = withContext(Dispatchers.IO) { fetchBootstrap(api) }
            districts.value = bootstrap.districts()
            fullName.value = bootstrap.optString("fullName", fullName.value)
        }
        pendingLink?.let { (batchId, day) -> openClass(batchId, day) }
        pendingLink = null
    }

    fun signOut() = launchCall {
        try {
            withContext(Dispatchers.IO) { api.logout() }
        } catch (_: Exception) {
            // The local session is cleared even when the server can't be told.
        }
        store.clearSession()
        unlocked = false
        screen.value = Screen.SIGN_IN
    }

    fun openClass(batchId: Int, day: Int) = launchCall {
        selectedClass.value = withContext(Dispatchers.IO) { loadClassItem(api, batchId, day) }
        screen.value = Screen.CLASS
    }

    private fun readLink(intent: Intent?) {
        val uri = intent?.data ?: return
        if (uri.scheme != "obvivio-sm" || uri.host != "start-class") return
        val batchId = uri.getQueryParameter("batchId")?.toIntOrNull() ?: return
        val day = uri.getQueryParameter("day")?.toIntOrNull() ?: return
        if (unlocked) openClass(batchId, day) else pendingLink = batchId to day
    }

    companion object {
        @Volatile
        private var foreground = false

        fun isInForeground(): Boolean = foreground
    }
}
