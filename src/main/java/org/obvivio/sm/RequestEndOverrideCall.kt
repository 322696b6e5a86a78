/*
 * Requests an end-location override by batch id, day and fix.
 */
package org.obvivio.sm

import org.json.JSONObject

internal suspend fun requestEndOverrideCall(
  api: ApiClient,
  item: SmClass,
  fix: GeoFix
): JSONObject = api.requestEndLocationOverride(item.batchId, item.day, fix)
