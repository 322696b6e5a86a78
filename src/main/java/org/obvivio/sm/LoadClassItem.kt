/*
 * Fetches one class's details from the API by batch id and day.
 */
package org.obvivio.sm

suspend fun loadClassItem(api: ApiClient, batchId: Int, day: Int): SmClass =
    api.classDetails(batchId, day)
