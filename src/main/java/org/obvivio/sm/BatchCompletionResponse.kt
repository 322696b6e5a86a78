/*
 * Asks the server to complete the batch and returns its JSON reply.
 */
package org.obvivio.sm

import org.json.JSONObject

suspend fun batchResponse(
    api: ApiClient,
    item: SmClass,
): JSONObject = api.completeBatch(item.batchId)
