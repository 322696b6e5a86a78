/*
 * Ends a class through the API, using its batch id, day and the remarks' current value.
 */
package org.obvivio.sm

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun endClassRequest(
  api: ApiClient,
  item: SmClass,
  fix: GeoFix,
  signature: String,
  remarks: MutableState<String>
): JSONObject = api.endClass(item.batchId, item.day, fix, signature, remarks.value)
