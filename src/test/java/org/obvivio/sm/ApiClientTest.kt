/*
 * Runs ApiClient against the stub ApiServer, which it reaches through the sm.endpoint system
 * property, and checks how failures surface as ApiException. The cases are a refused login, a
 * version refusal, a call with no session, an unreadable body and a refused connection. It also
 * checks how a flat class list with no batch objects is grouped into batches. Several tests point
 * the property elsewhere before they make their calls.
 */
package org.obvivio.sm

import androidx.test.core.app.ApplicationProvider
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ApiServer

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val server = ApiServer().start()
    private val store = SecureStore(ApplicationProvider.getApplicationContext())
    private val api = ApiClient(store)

    /**
     * Property initializers and init run in textual order, so the server has started and has an
     * endpoint by the time this runs.
     */
    init {
        System.setProperty("sm.endpoint", server.endpoint)
    }

    @After
    fun stop() = server.stop()

    /**
     * Runs the call, fails the test unless it throws ApiException, and returns that exception so
     * its message, status and code can be checked.
     */
    private fun failure(call: () -> Unit) = assertThrows(ApiException::class.java) { call() }

    @Test
    fun refusalCarriesServerMessageStatusAndCode() {
        val refused = failure { api.login("trainer1", "wrong") }
        assertEquals("Invalid username or password.", refused.message)
        assertEquals(401, refused.status)
        assertEquals("INVALID_CREDENTIALS", refused.code)
        // The token from a correct login is saved, so the delete that follows goes out with a
        // session and reaches the server's own not-found reply.
        val token = api.login("trainer1", "field-2026").getString("token")
        store.saveEnrollment(token, "trainer1", "Asha Verma")
        assertEquals("Location not found.", failure { api.deleteLocation(999) }.message)
    }

    @Test
    fun updateRequiredGivesUpdateMessage() {
        // The stub is told to require version code 22, and the test expects even a correct login
        // to be refused with 426.
        server.minVersionCode = 22
        val refused = failure { api.login("trainer1", "field-2026") }
        assertEquals(426, refused.status)
        assertEquals("Please update the Fieldline SM App to continue.", refused.message)
    }

    @Test
    fun authenticatedCallWithoutTokenFailsBeforeSending() {
        // No enrollment is saved in this test, so there is no token and the call is expected to
        // fail with 401 without a request.
        val refused = failure { api.bootstrap() }
        assertEquals(401, refused.status)
        assertEquals("Secure session is unavailable. Sign in again.", refused.message)
    }

    @Test
    fun unreadableBodyAndRefusedConnection() {
        // Swapping /api for /nothing leaves the stub answering at a path whose body the client
        // cannot parse.
        System.setProperty("sm.endpoint", server.endpoint.replace("/api", "/nothing"))
        assertEquals("Server returned an unreadable response.", failure { api.appVersion() }.message)
        // Binding port 0 picks a free port, and closing the socket at once leaves nothing
        // listening there, so the next connection is refused.
        val port = ServerSocket(0).use { it.localPort }
        System.setProperty("sm.endpoint", "http://127.0.0.1:$port/api")
        assertEquals(ApiClient.NO_INTERNET_MESSAGE, failure { api.appVersion() }.message)
    }

    @Test
    fun classOverviewWithoutBatchesGroupsFlatList() {
        fun cls(batch: Int, day: Int, status: String, closed: Boolean = false) = JSONObject()
            .put("batchId", batch).put("day", day).put("status", status).put("venueClosed", closed)
        val reply = JSONObject().put("ok", true).put("classes", listOf(
            cls(1, 2, "Completed"), cls(1, 1, "Running"), cls(2, 1, "Completed"), cls(2, 2, "Completed"),
            cls(3, 1, "Completed"), cls(3, 2, "Scheduled", closed = true), cls(4, 1, "Scheduled"),
        ).let { org.json.JSONArray(it) })
        // A one-off server on a free loopback port answers every path with the canned reply, so
        // the client receives classes that come with no batch list.
        val http = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0)
        // A response length of 0 makes the JDK HTTP server send the body chunked, so its size need
        // not be known in advance.
        http.createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { out -> out.write(reply.toString().toByteArray()) } }
        http.start()
        try {
            System.setProperty("sm.endpoint", "http://127.0.0.1:${http.address.port}/")
            // Any saved token is enough to send the authenticated call, because this server never
            // looks at it.
            store.saveEnrollment("t", "u", "n")
            val groups = api.classOverview().batches
            // Batch 1 has Completed and Running, so it reads Running. Batch 2 is all Completed.
            // Batch 3 has a Scheduled class whose venue is closed, so it reads Entries pending.
            // Batch 4 reads Scheduled. Batch 1 was given days 2 then 1 and is expected back sorted
            // as 1, 2.
            assertEquals(listOf("Running", "Completed", "Entries pending", "Scheduled"), groups.map { it.overallStatus })
            assertEquals(listOf(1, 2), groups[0].classes.map { it.day })
        } finally {
            // This sits in finally, so a failed assertion still stops the server and frees the
            // port.
            http.stop(0)
        }
    }
}
