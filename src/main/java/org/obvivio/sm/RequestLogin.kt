/*
 * Passes the username and password to the API client's login and returns its JSON reply.
 */
package org.obvivio.sm

import org.json.JSONObject

suspend fun requestLogin(api: ApiClient, username: String, password: String): JSONObject {
    return api.login(username, password)
}
