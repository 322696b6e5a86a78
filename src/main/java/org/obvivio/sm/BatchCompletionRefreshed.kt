/*
 * Fetches current class details for the item's batch id and day.
 */
package org.obvivio.sm

suspend fun batchRefreshed(
    api: ApiClient,
    item: SmClass,
): SmClass = api.classDetails(item.batchId, item.day)
