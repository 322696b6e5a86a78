/*
 * Re-fetches a class using the batch id and day of the given copy.
 */
package org.obvivio.sm

suspend fun loadRefreshedClass(api: ApiClient, current: SmClass): SmClass =
    api.classDetails(current.batchId, current.day)
