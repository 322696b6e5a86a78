/*
 * Fetches the bootstrap JSON from the API client unchanged.
 */
package org.obvivio.sm

import org.json.JSONObject

internal suspend fun fetchBootstrap(api: ApiClient): JSONObject =
  api.bootstrap()
