/*
 * Passes a destination and batch id to the API client's handoff call.
 */
package org.obvivio.sm

suspend fun handoffWebsite(api: ApiClient, destination: String, batchId: Int): String =
    api.handoff(destination, batchId)
