/*
 * Signs a user in on the IO dispatcher, saves the returned token and names, then switches the UI
 * to PIN setup. Any exception becomes the on-screen message instead.
 */
package org.obvivio.sm

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun enrollSignIn(store: SecureStore, api: ApiClient, username: String, password: String, message: MutableState<String>, screen: MutableState<Screen>, busy: MutableState<Boolean>) {
    try {
        val result = withContext(Dispatchers.IO) {
            requestLogin(api, username, password)
        }
        val token = result.getString("token")
        val accountName = result.optString("username")
        val fullName = result.optString("fullName")
        store.saveEnrollment(token, accountName, fullName)
        message.value = "Create a local PIN. Your website password is not stored."
        screen.value = Screen.PIN_SETUP
    } catch (e: Exception) {
        message.value = e.message ?: "Sign-in failed."
    }
    // Reached after success or any caught exception, so the busy flag clears either way.
    busy.value = false
}
