package org.obvivio.sm

import android.content.Context
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The signed-in session, the local PIN (kept as a salted hash) and the saved class reminders.
 */
class SecureStore(context: Context) {
    private val prefs = context.getSharedPreferences("sm_secure_store", Context.MODE_PRIVATE)

    /** Made once per install and kept across sign-outs. */
    val installId: String
        get() = prefs.getString("install_id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("install_id", it).apply() }

    fun token(): String? = prefs.getString("token", null)

    fun hasToken(): Boolean = token() != null

    fun fullName(): String = prefs.getString("full_name", "").orEmpty()

    fun saveEnrollment(token: String, username: String, fullName: String) {
        prefs.edit().putString("token", token).putString("username", username)
            .putString("full_name", fullName).remove("pin_hash").apply()
    }

    fun hasPin(): Boolean = prefs.contains("pin_hash")

    fun savePin(pin: String) = prefs.edit().putString("pin_hash", pinHash(pin)).apply()

    fun pinMatches(pin: String): Boolean = prefs.getString("pin_hash", null) == pinHash(pin)

    /** Keeps the install id; the session, PIN and reminders go. */
    fun clearSession() {
        prefs.edit().remove("token").remove("username").remove("full_name").remove("pin_hash")
            .remove("class_reminders").apply()
    }

    /** A reminder with the same id replaces the older one; the newest comes first. */
    fun saveClassReminder(notification: SmNotification) {
        val kept = classReminders().filter { it.id != notification.id }.take(49)
        val array = JSONArray()
        (listOf(notification) + kept).forEach {
            array.put(JSONObject().put("id", it.id).put("type", it.type).put("title", it.title)
                .put("message", it.message).put("date", it.date).put("status", it.status))
        }
        prefs.edit().putString("class_reminders", array.toString()).apply()
    }

    fun classReminders(): List<SmNotification> {
        val array = JSONArray(prefs.getString("class_reminders", "[]"))
        return (0 until array.length()).map { index -> array.getJSONObject(index).toSmNotification() }
    }

    private fun pinHash(pin: String): String =
        MessageDigest.getInstance("SHA-256").digest("$installId:$pin".toByteArray())
            .joinToString("") { "%02x".format(it) }
}
