/*
 * Wraps a JSON-over-HTTPS API in which every call is one POST whose body carries an "action" field
 * naming the operation. Each public method builds that body and hands it to post, which stamps app
 * version fields, opens a fresh connection and turns network failures into ApiException. exchange
 * sets the headers, adds a bearer token from SecureStore unless the call is unauthenticated, and
 * rejects non-2xx or ok=false replies. Successful replies are mapped into model objects, mostly
 * through toSmClass, and top-level extensions parse district and notification arrays.
 */
package org.obvivio.sm

import android.os.Build

import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException

import javax.net.ssl.SSLHandshakeException

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state besides store; every request opens and disconnects its own HttpURLConnection, so
 * calls do not share a session object.
 */
class ApiClient(private val store: SecureStore) {
    /**
     * Sent without a bearer token, so it works before sign-in.
     */
    fun appVersion(): JSONObject {
        val request = JSONObject().put("action", "version")
        return post(request, authenticated = false)
    }

    /**
     * Also unauthenticated; the device install id and a readable device name go with the
     * credentials, e.g. "Maker Model / Android 14".
     */
    fun login(username: String, password: String): JSONObject {
        val request = JSONObject()
            .put("action", "login")
            .put("username", username)
            .put("password", password)
            .put("deviceInstallId", store.installId)
            .put("deviceName", "${Build.MANUFACTURER} ${Build.MODEL} / Android ${Build.VERSION.RELEASE}")
        return post(request, authenticated = false)
    }

    fun bootstrap(): JSONObject = post(JSONObject().put("action", "bootstrap"))

    /**
     * getJSONArray throws JSONException when "classes" is absent, so a reply lacking it fails
     * instead of returning an empty list.
     */
    fun todayClasses(): List<SmClass> {
        val response = post(JSONObject().put("action", "today_classes"))
        val arr = response.getJSONArray("classes")
        return (0 until arr.length()).map { toSmClass(arr.getJSONObject(it)) }
    }

    /**
     * financialYearId 0 is sent as is; the reply reports the year actually used in
     * selectedFinancialYearId.
     */
    fun classOverview(financialYearId: Int = 0): ClassOverviewResult {
        val response = post(JSONObject().put("action", "class_overview").put("financialYearId", financialYearId))
        val classArr = response.getJSONArray("classes")
        val classes = (0 until classArr.length()).map { toSmClass(classArr.getJSONObject(it)) }
        // "batches" is optional; when present it is used as sent, otherwise groups are rebuilt
        // from the flat class list below.
        val batchArr = response.optJSONArray("batches")
        val groups = if (batchArr != null) {
            (0 until batchArr.length()).map { index ->
                val item = batchArr.getJSONObject(index)
                val grouped = item.optJSONArray("classes") ?: JSONArray()
                SmBatchGroup(
                    batchId = item.optInt("batchId"),
                    batchName = item.optString("batchName"),
                    programmeName = item.optString("programmeName"),
                    centreName = item.optString("centreName"),
                    participantCount = item.optInt("participantCount"),
                    registrationCount = item.optInt("registrationCount"),
                    paidLocked = item.optBoolean("paidLocked"),
                    overallStatus = item.optString("overallStatus"),
                    totalClasses = item.optInt("totalClasses"),
                    completedClasses = item.optInt("completedClasses"),
                    runningClasses = item.optInt("runningClasses"),
                    classes = (0 until grouped.length()).map { toSmClass(grouped.getJSONObject(it)) }
                )
            }
        } else {
            // Without server-side batches, group the flat class list by batch.
            classes.groupBy { it.batchId }.values.map { group ->
                val sorted = group.sortedBy { it.day }
                // groupBy never yields an empty group, so first() cannot fail; batch-level fields
                // are taken from the earliest day.
                val first = sorted.first()
                val completed = sorted.count { it.status.equals("Completed", ignoreCase = true) }
                val running = sorted.count { it.status.equals("Running", ignoreCase = true) }
                // Order matters: with 3 classes where 1 is Running and 2 Completed the result is
                // Running; with all 3 Completed it is Completed; with none running and one
                // venueClosed it is "Entries pending".
                val overall = when {
                    running > 0 -> "Running"
                    completed == sorted.size -> "Completed"
                    sorted.any { it.venueClosed } -> "Entries pending"
                    else -> "Scheduled"
                }
                // totalClasses is the group size, so a batch of 4 days with 1 completed gives 4
                // and 1.
                SmBatchGroup(first.batchId, first.batchName, first.programmeName, first.centreName, first.participantCount, first.registrationCount, first.paidLocked, overall, sorted.size, completed, running, sorted)
            }
        }
        val fyArr = response.optJSONArray("financialYears") ?: JSONArray()
        // Each year entry must carry "id" or getInt throws; the other fields default to "".
        val years = (0 until fyArr.length()).map { index -> val item = fyArr.getJSONObject(index); FinancialYearOption(item.getInt("id"), item.optString("name"), item.optString("startDate"), item.optString("endDate")) }
        return ClassOverviewResult(groups, classes, years, response.optInt("selectedFinancialYearId"), response.optString("minDate"), response.optString("maxDate"))
    }

    fun reminderClasses(): List<SmClass> {
        val response = post(JSONObject().put("action", "reminder_classes"))
        val arr = response.getJSONArray("classes")
        return (0 until arr.length()).map { toSmClass(arr.getJSONObject(it)) }
    }

    /**
     * batchId, day and daysRemaining default to 0 when absent, so a missing field is
     * indistinguishable from a real 0.
     */
    fun pendingClasses(): List<PendingClass> {
        val response = post(JSONObject().put("action", "pending_classes"))
        val arr = response.getJSONArray("classes")
        return (0 until arr.length()).map { index ->
            val obj = arr.getJSONObject(index)
            PendingClass(
                obj.optInt("batchId"), obj.optInt("day"), obj.optString("batchName"),
                obj.optString("programmeName"), obj.optString("centreName"),
                obj.optString("classDate"), obj.optString("deadline"),
                obj.optInt("daysRemaining"), obj.optString("blockers")
            )
        }
    }

    fun notifications(): List<SmNotification> {
        val response = post(JSONObject().put("action", "notifications"))
        val arr = response.getJSONArray("notifications")
        return (0 until arr.length()).map { index -> arr.getJSONObject(index).toSmNotification() }
    }

    fun classDetails(batchId: Int, day: Int): SmClass {
        val response = post(JSONObject().put("action", "class_details").put("batchId", batchId).put("day", day))
        return toSmClass(response.getJSONObject("classDetails"))
    }

    /**
     * The caller's JSONObject is modified in place: action and, inside post, the version fields
     * are added to it.
     */
    fun createLocation(data: JSONObject): JSONObject =
        post(data.put("action", "create_location"))

    fun locations(): List<ProgramLocation> {
        val response = post(JSONObject().put("action", "locations"))
        val arr = response.getJSONArray("locations")
        // Each location lists the batches that use it; a missing "batches" array gives an empty
        // list.
        return (0 until arr.length()).map { index ->
            val item = arr.getJSONObject(index)
            val used = item.optJSONArray("batches") ?: JSONArray()
            ProgramLocation(
                item.getInt("trainingCentreId"), item.optString("name"), item.optString("address"),
                item.optString("district"), item.optString("approvalStatus"),
                item.optString("createdOn"), item.optBoolean("used"),
                item.optBoolean("canDelete"),
                (0 until used.length()).map { i ->
                    val batch = used.getJSONObject(i)
                    LocationBatch(
                        batch.optInt("batchId"), batch.optString("batchName"),
                        batch.optString("programmeName"), batch.optString("status"),
                        batch.optString("dateFrom"), batch.optString("dateTo")
                    )
                }
            )
        }
    }

    fun deleteLocation(id: Int): JSONObject =
        post(JSONObject().put("action", "delete_location").put("trainingCentreId", id))

    /**
     * Location fields are always sent; selfie fields are added only when evidence is supplied.
     */
    fun startClass(batchId: Int, day: Int, fix: GeoFix, selfie: StartSelfieEvidence?): JSONObject {
        val request = JSONObject().put("action", "start_class")
            .put("batchId", batchId).put("day", day)
            .put("latitude", fix.latitude).put("longitude", fix.longitude)
            .put("accuracyMeters", fix.accuracy)
        if (selfie != null) {
            request
                .put("selfieBase64", selfie.jpegDataUrl)
                .put("blinkVerified", selfie.blinkVerified)
                .put("detectedFaceCount", selfie.detectedFaceCount)
                .put("selfieCaptureNonce", selfie.captureNonce)
        }
        return post(request)
    }

    fun requestStartLocationOverride(batchId: Int, day: Int, fix: GeoFix): JSONObject =
        post(JSONObject().put("action", "request_start_location_override")
            .put("batchId", batchId).put("day", day)
            .put("latitude", fix.latitude).put("longitude", fix.longitude)
            .put("accuracyMeters", fix.accuracy))

    /**
     * Carries the same location fields as startClass plus the signature and remarks strings.
     */
    fun endClass(batchId: Int, day: Int, fix: GeoFix, signature: String, remarks: String): JSONObject =
        post(JSONObject().put("action", "end_class")
            .put("batchId", batchId).put("day", day)
            .put("latitude", fix.latitude).put("longitude", fix.longitude)
            .put("accuracyMeters", fix.accuracy).put("signature", signature)
            .put("remarks", remarks))

    fun requestEndLocationOverride(batchId: Int, day: Int, fix: GeoFix): JSONObject =
        post(JSONObject().put("action", "request_end_location_override")
            .put("batchId", batchId).put("day", day)
            .put("latitude", fix.latitude).put("longitude", fix.longitude)
            .put("accuracyMeters", fix.accuracy))

    fun completeBatch(batchId: Int): JSONObject =
        post(JSONObject().put("action", "complete_batch").put("batchId", batchId))

    /**
     * batchId defaults to 0 for destinations not tied to a batch; a reply without "url" throws
     * JSONException.
     */
    fun handoff(destination: String, batchId: Int = 0): String {
        val response = post(JSONObject().put("action", "browser_handoff").put("destination", destination).put("batchId", batchId))
        return response.getString("url")
    }

    fun logout(): JSONObject = post(JSONObject().put("action", "logout"))

    /**
     * authenticated defaults to true, so only appVersion and login skip the token.
     */
    private fun post(body: JSONObject, authenticated: Boolean = true): JSONObject {
        body.put("appVersionCode", BuildConfig.VERSION_CODE)
            .put("appVersionName", BuildConfig.VERSION_NAME)
        // The system property sm.endpoint points runs and tests at another server.
        val connection = (URL(System.getProperty("sm.endpoint") ?: ENDPOINT).openConnection() as HttpURLConnection)
        return try {
            exchange(connection, body, authenticated)
        } catch (exception: UnknownHostException) {
            // Status 0 marks failures where no HTTP response was received.
            throw ApiException(NO_INTERNET_MESSAGE, 0)
        } catch (exception: ConnectException) {
            throw ApiException(NO_INTERNET_MESSAGE, 0)
        } catch (exception: SocketTimeoutException) {
            throw ApiException("No Internet connection or the Fieldline server is not responding. Check mobile data or Wi-Fi and try again.", 0)
        } catch (exception: SSLHandshakeException) {
            throw ApiException("Secure connection to the Fieldline server could not be verified. Update the app or contact support.", 0)
        } finally {
            connection.disconnect()
        }
    }

    private fun exchange(connection: HttpURLConnection, body: JSONObject, authenticated: Boolean): JSONObject {
        connection.requestMethod = "POST"
        // Timeouts of 20 s to connect and 45 s per read surface as SocketTimeoutException, mapped
        // in post.
        connection.connectTimeout = 20_000
        connection.readTimeout = 45_000
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.setRequestProperty("Accept", "application/json")
        if (authenticated) {
            // A missing token fails with 401 before any bytes are written, so the server is never
            // contacted.
            val token = store.token() ?: throw ApiException("Secure session is unavailable. Sign in again.", 401)
            connection.setRequestProperty("Authorization", "Bearer $token")
        }
        // Opening the output stream triggers the actual connection, so connect errors surface here
        // or at responseCode.
        connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        val status = connection.responseCode
        // errorStream can be null on failures; orEmpty then yields "", which JSONObject rejects,
        // so the fallback message below is used.
        val text = (if (status in 200..299) connection.inputStream else connection.errorStream)
            ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        val response = try { JSONObject(text) } catch (_: Exception) { JSONObject().put("message", "Server returned an unreadable response.") }
        // A 2xx reply still fails unless it carries ok=true; a missing "ok" counts as false.
        if (status !in 200..299 || !response.optBoolean("ok", false)) {
            val code = response.optString("code")
            // Status 426 or code APP_UPDATE_REQUIRED overrides whatever message the server sent.
            val safeMessage =
                if (status == 426 || code == "APP_UPDATE_REQUIRED")
                    "Please update the Fieldline SM App to continue."
                else response.optString("message", "Request failed.")
            throw ApiException(safeMessage, status, code)
        }
        return response
    }

    /**
     * Only batchId and day are required; other fields default to "", 0 or false. The required face
     * count is clamped to 1..2, so 0 becomes 1 and 3 becomes 2, and it is 1 when absent.
     */
    private fun toSmClass(obj: JSONObject): SmClass = SmClass(
        obj.getInt("batchId"), obj.getInt("day"), obj.optString("batchName"),
        obj.optString("programmeName"), obj.optString("centreName"),
        obj.optString("classDate"), obj.optString("status"),
        obj.optBoolean("canStart"), obj.optBoolean("canEnd"),
        obj.optBoolean("paidLocked"), obj.optString("blockers"),
        obj.optString("actionHint"), obj.optInt("participantCount"),
        obj.optInt("registrationCount"), obj.optInt("daysFromToday"),
        obj.optBoolean("startSelfieRequired", false),
        obj.optInt("requiredStartSelfieFaceCount", 1).coerceIn(1, 2),
        obj.optBoolean("twoStageClosure"), obj.optBoolean("venueClosed"),
        obj.optBoolean("canCompleteBatch"), obj.optString("completionBlocker")
    )

    /**
     * ENDPOINT is used unless the sm.endpoint system property is set; NO_INTERNET_MESSAGE is
     * shared by the unknown-host and connect-failure cases.
     */
    companion object {
        const val DEFAULT_DOWNLOAD_URL = "https://training-portal.example/Mobile/field-app.apk"
        const val REQUIRED_API_VERSION = "2026.10.04.20"
        const val NO_INTERNET_MESSAGE = "No Internet connection. Turn on mobile data or Wi-Fi and try again."
        const val ENDPOINT = "https://training-portal.example/MobileApi/SmApi.ashx"
    }
}

/**
 * A missing "districts" array yields an empty list; each entry needs districtId and districtName
 * or the parse throws, and countryName falls back to "India".
 */
fun JSONObject.districts(): List<District> {
    val array = optJSONArray("districts") ?: JSONArray()
    return (0 until array.length()).map { index ->
        val item = array.getJSONObject(index)
        District(
            item.getInt("districtId"),
            item.getString("districtName"),
            item.optString("stateName"),
            item.optString("countryName", "India")
        )
    }
}

/** Missing fields default to "". */
fun JSONObject.toSmNotification() = SmNotification(
    optString("id"), optString("type"), optString("title"), optString("message"), optString("date"), optString("status")
)
