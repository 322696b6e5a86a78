/*
 * Drives the app's sign-in, PIN, forced-update and sign-out flows by on-screen text, checking each
 * refusal message before the retry that is accepted.
 */
package org.obvivio.sm

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class SessionTest : AppTest() {
    @Test
    fun signInRefusedThenAccepted() {
        launch()
        type("Username", "trainer1")
        type("Password", "wrong")
        click("Sign in")
        waitText("Invalid username or password.")
        compose.onNodeWithText("Password").performTextClearance()
        type("Password", "field-2026")
        click("Sign in")
        waitText("Create a local PIN. Your website password is not stored.")
    }

    @Test
    fun pinSetupThenRestartAsksForPin() {
        // Saves a token from a real login to the store, so launch skips sign-in and opens on PIN
        // creation.
        store.saveEnrollment(api.login("trainer1", "field-2026").getString("token"), "trainer1", "Asha Verma")
        launch()
        type("New PIN", "1234")
        type("Repeat PIN", "4321")
        click("Save PIN")
        waitText("The two PINs do not match.")
        compose.onNodeWithText("Repeat PIN").performTextClearance()
        type("Repeat PIN", "1234")
        click("Save PIN")
        waitText("Welcome, Asha Verma")
        // Closing and relaunching the activity checks that the saved PIN survives a restart and is
        // then asked for.
        scenario!!.close()
        launch()
        type("PIN", "0000")
        click("Unlock")
        waitText("Wrong PIN.")
        type("PIN", "1234")
        click("Unlock")
        waitText("Welcome, Asha Verma")
    }

    @Test
    fun newerAppRequiredOffersDownload() {
        // Raising the server minimum makes it refuse every non-version action; the test expects
        // the app's own version code to be below this value.
        server.minVersionCode = 22
        launch()
        click("Download update")
        assertEquals(ApiClient.DEFAULT_DOWNLOAD_URL, openedUrl())
    }

    @Test
    fun signOutClearsSession() {
        unlocked()
        click("Sign out")
        waitText("Username")
        // Sign-out must drop both the token and the PIN, so the next start asks for a username,
        // not a PIN.
        assertFalse(store.hasToken())
        assertFalse(store.hasPin())
    }
}
