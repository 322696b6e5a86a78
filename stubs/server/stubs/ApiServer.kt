// Stand-in for the app's API server (ApiClient.ENDPOINT), which can't be reached here: a small
// HTTP server on a loopback port that keeps its data in memory, seeded from stubs/server/seed.json,
// with class dates counted from today. Own code, written from what ApiClient sends and reads.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.LocalDate
import java.util.UUID
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

class ApiServer(port: Int = 0) {
    private class Failure(val status: Int, val code: String, message: String) : Exception(message)

    private class Location(
        val id: Int, val name: String, val address: String, val districtId: Int,
        val latitude: Double, val longitude: Double, val approvalStatus: String, val createdOn: LocalDate,
    )

    private class Lesson(val day: Int, val date: LocalDate, var status: String)

    private class Batch(val seed: JSONObject, val location: Location, val lessons: List<Lesson>) {
        val id = seed.getInt("id")
        var completed = false
    }

    private val seed = JSONObject(ApiServer::class.java.getResource("/seed.json")!!.readText())
    private val today = LocalDate.now()
    private val account = seed.getJSONObject("account")
    private val tolerance = seed.getDouble("toleranceMeters")
    private val tokens = mutableSetOf<String>()
    private val usedNonces = mutableSetOf<String>()
    private val locations = mutableListOf<Location>()
    private val batches: List<Batch>

    /** Requests for an override of the start or end location check, as "kind:batchId:day". */
    val overrideRequests = mutableListOf<String>()

    /** Actions answered with 503, to try what the app does when the server fails. */
    val failing = mutableSetOf<String>()

    /** The oldest app version code the server accepts; raise it to ask for an update. */
    var minVersionCode = seed.getInt("minVersionCode")

    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val endpoint: String get() = "http://127.0.0.1:${http.address.port}/api"

    init {
        objects(seed.getJSONArray("locations")).forEach {
            locations += Location(
                it.getInt("id"), it.getString("name"), it.getString("address"), it.getInt("districtId"),
                it.getDouble("latitude"), it.getDouble("longitude"), it.getString("approvalStatus"),
                today.minusDays(it.getLong("createdDaysAgo")),
            )
        }
        batches = objects(seed.getJSONArray("batches")).map { item ->
            val offsets = item.getJSONArray("dayOffsets")
            val statuses = item.getJSONArray("statuses")
            val lessons = (0 until offsets.length()).map {
                Lesson(it + 1, today.plusDays(offsets.getLong(it)), statuses.getString(it))
            }
            Batch(item, locations.first { it.id == item.getInt("locationId") }, lessons)
        }
        http.createContext("/api") { exchange -> answer(exchange) }
    }

    fun start(): ApiServer = apply { http.start() }

    fun stop() = http.stop(0)

    private fun answer(exchange: HttpExchange) {
        val (status, reply) = try {
            val request = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            200 to synchronized(this) { handle(request, exchange.requestHeaders.getFirst("Authorization")) }.put("ok", true)
        } catch (failure: Failure) {
            failure.status to JSONObject().put("ok", false).put("message", failure.message).put("code", failure.code)
        } catch (exception: Exception) {
            400 to JSONObject().put("ok", false).put("message", "Bad request: ${exception.message}").put("code", "BAD_REQUEST")
        }
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun handle(request: JSONObject, authorization: String?): JSONObject {
        val action = request.optString("action")
        if (action == "version") {
            return JSONObject().put("apiVersion", "2026.10.04.20")
                .put("minVersionCode", minVersionCode).put("downloadUrl", seed.getString("downloadUrl"))
        }
        if (request.optInt("appVersionCode") < minVersionCode) {
            throw Failure(426, "APP_UPDATE_REQUIRED", "This app version is no longer supported.")
        }
        if (action in failing) throw Failure(503, "UNAVAILABLE", "The server is busy. Try again.")
        if (action == "login") return login(request)
        val token = authorization?.removePrefix("Bearer ")
        if (token == null || token !in tokens) throw Failure(401, "UNAUTHORIZED", "Session expired. Sign in again.")
        return when (action) {
            "bootstrap" -> JSONObject().put("fullName", account.getString("fullName"))
                .put("districts", seed.getJSONArray("districts"))
            "today_classes" -> classList { it.date == today }
            "reminder_classes" -> classList { it.date >= today && it.status == "Scheduled" }
            "class_overview" -> overview(request.getInt("financialYearId"))
            "pending_classes" -> pendingClasses()
            "notifications" -> JSONObject().put("notifications", JSONArray(objects(seed.getJSONArray("notifications")).map {
                JSONObject(it.toString()).put("date", today.minusDays(it.getLong("daysAgo")).toString())
            }))
            "class_details" -> find(request).let { (batch, lesson) -> JSONObject().put("classDetails", classJson(batch, lesson)) }
            "start_class" -> startClass(request)
            "end_class" -> endClass(request)
            "request_start_location_override", "request_end_location_override" -> requestOverride(action, request)
            "complete_batch" -> completeBatch(request.getInt("batchId"))
            "create_location" -> createLocation(request)
            "locations" -> JSONObject().put("locations", JSONArray(locations.map { locationJson(it) }))
            "delete_location" -> deleteLocation(request.getInt("trainingCentreId"))
            "browser_handoff" -> JSONObject().put("url", handoffUrl(request))
            "logout" -> JSONObject().put("message", "Signed out.").also { tokens.remove(token) }
            else -> throw Failure(400, "UNKNOWN_ACTION", "Unknown action '$action'.")
        }
    }

    private fun login(request: JSONObject): JSONObject {
        if (request.optString("username") != account.getString("username") ||
            request.optString("password") != account.getString("password")
        ) throw Failure(401, "INVALID_CREDENTIALS", "Invalid username or password.")
        val token = UUID.randomUUID().toString()
        tokens += token
        return JSONObject().put("token", token).put("username", account.getString("username"))
            .put("fullName", account.getString("fullName"))
    }

    private fun classList(filter: (Lesson) -> Boolean) = JSONObject().put("classes", JSONArray(
        batches.flatMap { batch -> batch.lessons.filter(filter).map { classJson(batch, it) } }
    ))

    /** Financial years run April to March; yearsBack 0 is the one that holds today. */
    private fun yearRange(item: JSONObject): Pair<LocalDate, LocalDate> {
        val startYear = (if (today.monthValue >= 4) today.year else today.year - 1) - item.getInt("yearsBack")
        return LocalDate.of(startYear, 4, 1) to LocalDate.of(startYear + 1, 3, 31)
    }

    private fun overview(financialYearId: Int): JSONObject {
        val years = objects(seed.getJSONArray("financialYears"))
        val year = years.firstOrNull { if (financialYearId == 0) it.getInt("yearsBack") == 0 else it.getInt("id") == financialYearId }
            ?: throw Failure(404, "YEAR_NOT_FOUND", "Unknown financial year.")
        val (from, to) = yearRange(year)
        val chosen = batches.filter { batch -> batch.lessons.first().date.let { it >= from && it <= to } }
        val groups = chosen.map { batch ->
            val completed = batch.lessons.count { it.status == "Completed" }
            val running = batch.lessons.count { it.status == "Running" }
            val overall = when {
                batch.completed || completed == batch.lessons.size -> "Completed"
                running > 0 -> "Running"
                batch.lessons.any { it.status == "Closed" } -> "Entries pending"
                else -> "Scheduled"
            }
            JSONObject().put("batchId", batch.id).put("batchName", batch.seed.getString("name"))
                .put("programmeName", batch.seed.getString("programme")).put("centreName", batch.location.name)
                .put("participantCount", batch.seed.getInt("participants"))
                .put("registrationCount", batch.seed.getInt("registrations"))
                .put("paidLocked", batch.seed.optBoolean("paidLocked")).put("overallStatus", overall)
                .put("totalClasses", batch.lessons.size).put("completedClasses", completed).put("runningClasses", running)
                .put("classes", JSONArray(batch.lessons.map { classJson(batch, it) }))
        }
        return JSONObject().put("classes", JSONArray(chosen.flatMap { b -> b.lessons.map { classJson(b, it) } }))
            .put("batches", JSONArray(groups))
            .put("financialYears", JSONArray(years.map { item ->
                val (start, end) = yearRange(item)
                JSONObject().put("id", item.getInt("id")).put("name", "${start.year}-${(end.year % 100).toString().padStart(2, '0')}")
                    .put("startDate", start.toString()).put("endDate", end.toString())
            }))
            .put("selectedFinancialYearId", year.getInt("id"))
            .put("minDate", from.toString()).put("maxDate", to.toString())
    }

    /** Started classes not yet completed; each must be completed within three days of its date. */
    private fun pendingClasses() = JSONObject().put("classes", JSONArray(batches.flatMap { batch ->
        batch.lessons.filter { it.status == "Running" || it.status == "Closed" }.map { lesson ->
            val deadline = lesson.date.plusDays(3)
            JSONObject().put("batchId", batch.id).put("day", lesson.day).put("batchName", batch.seed.getString("name"))
                .put("programmeName", batch.seed.getString("programme")).put("centreName", batch.location.name)
                .put("classDate", lesson.date.toString()).put("deadline", deadline.toString())
                .put("daysRemaining", deadline.toEpochDay() - today.toEpochDay())
                .put("blockers", if (lesson.status == "Running") "Close the class at the venue." else "Awaiting admin approval.")
        }
    }))

    private fun blockers(batch: Batch, lesson: Lesson): String = when {
        lesson.status != "Scheduled" -> ""
        batch.seed.optBoolean("paidLocked") -> "Batch is paid-locked."
        lesson.date != today -> "Class is scheduled for ${lesson.date}."
        batch.lessons.any { it.status == "Running" } -> "Another day of this batch is still running."
        else -> ""
    }

    private fun done(lesson: Lesson) = lesson.status == "Completed" || lesson.status == "Closed"

    private fun classJson(batch: Batch, lesson: Lesson): JSONObject {
        val blockers = blockers(batch, lesson)
        val canStart = lesson.status == "Scheduled" && blockers.isEmpty()
        val open = batch.lessons.count { !done(it) }
        return JSONObject().put("batchId", batch.id).put("day", lesson.day).put("batchName", batch.seed.getString("name"))
            .put("programmeName", batch.seed.getString("programme")).put("centreName", batch.location.name)
            .put("classDate", lesson.date.toString()).put("status", lesson.status)
            .put("canStart", canStart).put("canEnd", lesson.status == "Running")
            .put("paidLocked", batch.seed.optBoolean("paidLocked")).put("blockers", blockers)
            .put("actionHint", when (lesson.status) {
                "Running" -> "Close the class at the venue."
                "Closed" -> "Closure awaits admin approval."
                "Completed" -> "Class completed."
                else -> if (canStart) "Start the class at the venue with a live selfie." else blockers
            })
            .put("participantCount", batch.seed.getInt("participants")).put("registrationCount", batch.seed.getInt("registrations"))
            .put("daysFromToday", lesson.date.toEpochDay() - today.toEpochDay())
            .put("startSelfieRequired", batch.seed.optBoolean("selfie")).put("requiredStartSelfieFaceCount", batch.seed.optInt("faces", 1))
            .put("twoStageClosure", batch.seed.optBoolean("twoStageClosure")).put("venueClosed", lesson.status == "Closed")
            .put("canCompleteBatch", !batch.completed && open == 0)
            .put("completionBlocker", if (batch.completed) "Batch already completed." else if (open > 0) "$open of ${batch.lessons.size} classes are not closed yet." else "")
    }

    private fun find(request: JSONObject): Pair<Batch, Lesson> {
        val batch = batches.firstOrNull { it.id == request.getInt("batchId") }
        val lesson = batch?.lessons?.firstOrNull { it.day == request.getInt("day") }
            ?: throw Failure(404, "CLASS_NOT_FOUND", "Class not found.")
        return batch to lesson
    }

    /** Great-circle distance in metres. */
    private fun distance(request: JSONObject, location: Location): Double {
        val lat1 = Math.toRadians(request.getDouble("latitude"))
        val lat2 = Math.toRadians(location.latitude)
        val dLat = lat2 - lat1
        val dLon = Math.toRadians(location.longitude - request.getDouble("longitude"))
        val h = sin(dLat / 2).pow(2) + cos(lat1) * cos(lat2) * sin(dLon / 2).pow(2)
        return 2 * 6_371_000 * asin(sqrt(h))
    }

    private fun checkDistance(request: JSONObject, batch: Batch, code: String) {
        val meters = distance(request, batch.location)
        if (meters > tolerance) {
            throw Failure(422, code, "You are ${meters.toInt()} m from ${batch.location.name}; the limit is ${tolerance.toInt()} m. Move to the venue or request an override.")
        }
    }

    private fun startClass(request: JSONObject): JSONObject {
        val (batch, lesson) = find(request)
        val blockers = blockers(batch, lesson)
        if (lesson.status != "Scheduled" || blockers.isNotEmpty()) {
            throw Failure(409, "CLASS_NOT_STARTABLE", blockers.ifEmpty { "This class is ${lesson.status}." })
        }
        if (batch.seed.optBoolean("selfie")) {
            val nonce = request.optString("selfieCaptureNonce")
            if (!request.optString("selfieBase64").startsWith("data:image/jpeg;base64,") || !request.optBoolean("blinkVerified") ||
                request.optInt("detectedFaceCount") != batch.seed.optInt("faces", 1) || nonce.isBlank() || nonce in usedNonces
            ) throw Failure(422, "SELFIE_REQUIRED", "A verified live selfie is required to start this class.")
            usedNonces += nonce
        }
        checkDistance(request, batch, "START_LOCATION_OUTSIDE_TOLERANCE")
        lesson.status = "Running"
        return JSONObject().put("status", lesson.status).put("message", "Day ${lesson.day} started.")
    }

    private fun endClass(request: JSONObject): JSONObject {
        val (batch, lesson) = find(request)
        if (lesson.status != "Running") throw Failure(409, "CLASS_NOT_RUNNING", "This class is ${lesson.status}, not running.")
        if (request.optString("signature").isBlank()) throw Failure(422, "SIGNATURE_REQUIRED", "A signature is required.")
        checkDistance(request, batch, "END_LOCATION_OUTSIDE_TOLERANCE")
        lesson.status = if (batch.seed.optBoolean("twoStageClosure")) "Closed" else "Completed"
        return JSONObject().put("status", lesson.status).put("message", "Day ${lesson.day} ${lesson.status.lowercase()} at the venue.")
    }

    private fun requestOverride(action: String, request: JSONObject): JSONObject {
        val (batch, lesson) = find(request)
        request.getDouble("latitude")
        val kind = if (action == "request_start_location_override") "start" else "end"
        overrideRequests += "$kind:${batch.id}:${lesson.day}"
        return JSONObject().put("message", "The ${kind}-location override for day ${lesson.day} was sent to Admin.")
    }

    private fun completeBatch(batchId: Int): JSONObject {
        val batch = batches.firstOrNull { it.id == batchId } ?: throw Failure(404, "BATCH_NOT_FOUND", "Batch not found.")
        if (batch.completed) throw Failure(409, "BATCH_ALREADY_COMPLETED", "Batch already completed.")
        val open = batch.lessons.count { !done(it) }
        if (open > 0) throw Failure(409, "BATCH_NOT_READY", "$open classes of this batch are not closed yet.")
        batch.completed = true
        return JSONObject().put("message", "Batch ${batch.seed.getString("name")} completed.")
    }

    private fun createLocation(request: JSONObject): JSONObject {
        val districtId = request.optInt("districtId")
        if (objects(seed.getJSONArray("districts")).none { it.getInt("districtId") == districtId }) {
            throw Failure(422, "INVALID_DISTRICT", "Choose a district.")
        }
        listOf("venueName" to "Venue name", "place" to "Place", "village" to "Village", "address" to "Address").forEach { (key, label) ->
            if (request.optString(key).isBlank()) throw Failure(422, "MISSING_FIELD", "$label is required.")
        }
        if (!request.has("latitude") || !request.has("longitude")) throw Failure(422, "MISSING_FIELD", "Capture the location first.")
        val photo = request.optString("locationPhoto")
        if (photo.isNotEmpty() && !photo.startsWith("data:image/jpeg;base64,")) throw Failure(422, "INVALID_PHOTO", "The photo must be a JPEG.")
        val location = Location(
            (locations.maxOfOrNull { it.id } ?: 0) + 1, request.getString("venueName").trim(), request.getString("address").trim(),
            districtId, request.getDouble("latitude"), request.getDouble("longitude"), "Pending", today,
        )
        locations += location
        return JSONObject().put("trainingCentreId", location.id).put("name", location.name)
    }

    private fun locationJson(location: Location): JSONObject {
        val using = batches.filter { it.location.id == location.id }
        val district = objects(seed.getJSONArray("districts")).first { it.getInt("districtId") == location.districtId }
        return JSONObject().put("trainingCentreId", location.id).put("name", location.name).put("address", location.address)
            .put("district", district.getString("districtName")).put("approvalStatus", location.approvalStatus)
            .put("createdOn", location.createdOn.toString()).put("used", using.isNotEmpty()).put("canDelete", using.isEmpty())
            .put("batches", JSONArray(using.map { batch ->
                JSONObject().put("batchId", batch.id).put("batchName", batch.seed.getString("name"))
                    .put("programmeName", batch.seed.getString("programme"))
                    .put("status", if (batch.completed) "Completed" else "Active")
                    .put("dateFrom", batch.lessons.first().date.toString()).put("dateTo", batch.lessons.last().date.toString())
            }))
    }

    private fun deleteLocation(id: Int): JSONObject {
        val location = locations.firstOrNull { it.id == id } ?: throw Failure(404, "LOCATION_NOT_FOUND", "Location not found.")
        val used = batches.count { it.location.id == id }
        if (used > 0) throw Failure(409, "LOCATION_IN_USE", "This location is used by $used batches and can't be deleted.")
        locations.remove(location)
        return JSONObject().put("message", "Location deleted.")
    }

    private fun handoffUrl(request: JSONObject): String {
        val destination = request.optString("destination")
        if (destination.isBlank()) throw Failure(422, "MISSING_FIELD", "Destination is required.")
        return "http://127.0.0.1:${http.address.port}/site/$destination?batchId=${request.optInt("batchId")}&ticket=${UUID.randomUUID()}"
    }

    private fun objects(array: JSONArray) = (0 until array.length()).map { array.getJSONObject(it) }

    companion object {
        /** Starts the stand-in alone: the first argument is the port (8787 when absent). */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = ApiServer(args.firstOrNull()?.toInt() ?: 8787).start()
            println("API server stand-in at ${server.endpoint}")
        }
    }
}
