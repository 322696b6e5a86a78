/*
 * Starts the class on the server with batch, day, location fix and selfie evidence.
 */
package org.obvivio.sm

import org.json.JSONObject

suspend fun startClassRequest(
    api: ApiClient,
    item: SmClass,
    fix: GeoFix,
    verifiedSelfie: StartSelfieEvidence,
): JSONObject = api.startClass(item.batchId, item.day, fix, verifiedSelfie)
