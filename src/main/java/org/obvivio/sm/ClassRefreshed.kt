/*
 * Fetches the class's current details by its batch id and day.
 */
package org.obvivio.sm

suspend fun classRefreshed(
    api: ApiClient,
    item: SmClass,
): SmClass = api.classDetails(item.batchId, item.day)
